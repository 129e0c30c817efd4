package com.mitatro.jct.exceptions;

/**
 * This Exception is thrown if a resource cannot be used, listed or opened.
 * 
 */
public class JctResourceException extends Exception {

    /**
     * Fixed serial version; it only needs changing if the serialized form of this class changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of this exception with the specified detail
     * message.
     *
     * @param msg The detail message. The detail message is saved for later
     *            retrieval by the {@link #getMessage()} method.
     */
    public JctResourceException(String msg) {
        super(msg);
    }

    /**
     * Creates a new instance of this exception with the specified detail
     * message and cause. <br>
     * <br>
     * Note that the detail message associated with {@code cause} is <i>not</i>
     * automatically incorporated into this exception's detail message.
     *
     * @param msg The detail message. The detail message is saved for later
     *            retrieval by the {@link #getMessage()} method.
     * @param e   the cause The cause (which is saved for later retrieval by
     *            the {@link #getCause()} method). (A <tt>null</tt> value is
     *            permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public JctResourceException(String msg, Throwable e) {
        // This extends Exception directly, not JctProtocolException, so protocol-error handlers do
        // not catch it and methods must declare both types.
        super(msg, e);
    }


}
