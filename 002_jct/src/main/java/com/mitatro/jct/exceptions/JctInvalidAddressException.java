package com.mitatro.jct.exceptions;

/**
 * Signals an wrong register or invalid object address.
 */
public class JctInvalidAddressException extends JctProtocolException {

    /**
     * Fixed serial version, so serialized instances stay readable as long as the class's fields
     * stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of this exception with the specified detail
     * message.
     *
     * @param msg The detail message. The detail message is saved for later
     *            retrieval by the {@link #getMessage()} method.
     */
    public JctInvalidAddressException(String msg) {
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
    public JctInvalidAddressException(String msg, Throwable e) {
        // As a JctProtocolException, an invalid address goes through the same checked path as
        // other protocol errors and needs no extra throws clause.
        super(msg, e);
    }


}
