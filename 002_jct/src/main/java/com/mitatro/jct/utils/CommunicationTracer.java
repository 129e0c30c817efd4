package com.mitatro.jct.utils;

/**
 * Has a single method, so a lambda can be registered as a tracer.
 */
@FunctionalInterface
public interface CommunicationTracer {
	/**
	 * Receives a tracer message.
	 *
	 * Any exception thrown by this method is caught and logged by the caller.
	 *
	 * @param s tracer message
	 */
	void accept(String s);
}
