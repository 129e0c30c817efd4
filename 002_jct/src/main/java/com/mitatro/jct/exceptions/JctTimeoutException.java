package com.mitatro.jct.exceptions;

/**
 * A Timeout during one of the commands has occurred.
 * It is an subtype of Protocol exceptions. 
 * 
 */
public class JctTimeoutException extends JctProtocolException {

    /**
     * Fixed serial version, so serialized instances stay compatible while the class's fields do
     * not change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of this exception with the specified detail
     * message.
     *
     * @param msg The detail message. The detail message is saved for later
     *            retrieval by the {@link #getMessage()} method.
     */
    public JctTimeoutException(String msg) {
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
    public JctTimeoutException(String msg, Throwable e) {
        // As a subclass of JctProtocolException, a timeout is caught by protocol-error handlers
        // unless a handler for this type comes before them.
        super(msg, e);
    }


}
