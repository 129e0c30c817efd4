package com.mitatro.jct.exceptions;

/**
 * A general Exception not part of the normal Exception handling 
 * 
 */
public class JctUncheckedException extends RuntimeException {

    /**
     * Fixed serial version; changing it breaks reading back instances serialized before the
     * change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of this exception with the specified detail
     * message.
     *
     * @param msg The detail message. The detail message is saved for later
     *            retrieval by the {@link #getMessage()} method.
     */
    public JctUncheckedException(String msg) {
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
    public JctUncheckedException(String msg, Throwable e) {
        // As a RuntimeException, this needs no throws clause and is not caught by handlers for
        // JctProtocolException or JctResourceException.
        super(msg, e);
    }


}
