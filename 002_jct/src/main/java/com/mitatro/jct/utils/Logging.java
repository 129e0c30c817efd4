package com.mitatro.jct.utils;

import org.apache.commons.logging.Log;

/**
 * Class with methods for logging. 
 */
public class Logging {
    /**
     * Print a debug log message, while automatically mentioning the hashCode of the object, as well as the objects
     * classname. Note that if the objects toString method is implemented, this is supposed to be used as an additional
     * tool for debugging. Else, this can be used to avoid the use of the default toString implementation.</br></br>
     * The standard java toString implementation print the hashCode of the object like this: my.Classname@33534487.
     * This method uses System.identityHashCode to make sure that it displays the default hashCode of the object.
     * @param log The Log to print the message to
     * @param object The object that the message is printed for. Its hashCode will be printed (after converting it to
     *               hex).
     * @param message The additional debug message.
     */
    public static void debug(Log log, Object object, String message) {
        // Returns early so the format string is only built when debug output is enabled.
        if (!log.isDebugEnabled()) {
            return;
        }

        // object must not be null because getClass() is called on it. identityHashCode ignores any
        // overridden hashCode; e.g. 33534487 prints as "obj=my.Classname:0x1FFB217 message".
        log.debug(String.format("obj=%s:0x%X %s", object.getClass().getTypeName(), System.identityHashCode(object),
                message));
    }

    private Logging() { throw new AssertionError("Utility class"); }

    /**
     * Prefixes "RX: " for received data and "TX: " for sent data before passing the line to every
     * registered tracer.
     */
    public static void notifyTraceListener(String data, boolean isRxMessage) {
        StringBuilder sBuilder = new StringBuilder();
        if (isRxMessage) {
            sBuilder.append("RX: ");
        }
        else {
            sBuilder.append("TX: ");
        }
        sBuilder.append(data);
        CommunicationTracing.notifyTracers(sBuilder.toString());
    }
}
