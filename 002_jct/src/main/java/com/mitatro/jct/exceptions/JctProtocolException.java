package com.mitatro.jct.exceptions;

/**
 * This Exception is thrown if a Protocol error have occurred with Controller
 */
public class JctProtocolException extends Exception {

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
    public JctProtocolException(String msg) {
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
    public JctProtocolException(String msg, Throwable e) {
        // Checked base type for abort, invalid address and timeout errors, so a single catch of
        // this type handles all three.
        super(msg, e);
    }


}
