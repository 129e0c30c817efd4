package com.mitatro.jct.nanoj;

/**
 * Listener that handles debugging output from a NanoJ program.
 */
@FunctionalInterface
public interface INanoJExecutionListener {
    /**
     * Consumes debugging output of a NanoJ applet.
     *
     * @param lastString Fragment of the as yet unprocessed debugging text output from an applet.
     */
    void accept(String lastString);
}
