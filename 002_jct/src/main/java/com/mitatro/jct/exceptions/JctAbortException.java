package com.mitatro.jct.exceptions;

/**
 * Signals a domain transfer or other transfer abort.
 */
public class JctAbortException extends JctProtocolException {

    /**
     * Fixed serial version; keep it unchanged while the serialized form stays the same, or
     * instances written earlier cannot be read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of this exception with the specified detail
     * message.
     *
     * @param msg The detail message. The detail message is saved for later
     *            retrieval by the {@link #getMessage()} method.
     */
    public JctAbortException(String msg) {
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
    public JctAbortException(String msg, Throwable e) {
        // As a subclass of JctProtocolException, an abort is also caught by protocol-error
        // handlers; catch it first to treat aborts separately.
        super(msg, e);
    }


}
