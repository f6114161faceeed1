package com.pelbevia.client.remoting.exception;

/**
 * Base of the transport failures (connect, send, timeout, flow control, bad frame).
 */
public class RemotingException extends Exception {
    /**
     * Fixed so that serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The subclasses all extend this type, so a caller can catch every transport failure with one
     * clause.
     */
    public RemotingException(String message) {
        super(message);
    }

    public RemotingException(String message, Throwable cause) {
        super(message, cause);
    }
}
