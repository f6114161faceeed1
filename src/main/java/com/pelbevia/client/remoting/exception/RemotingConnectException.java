package com.pelbevia.client.remoting.exception;

/**
 * No connection could be made to the given address.
 */
public class RemotingConnectException extends RemotingException {
    /**
     * Fixed so that serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * addr goes into the message exactly as the caller passed it, scheme included. cause may be
     * null.
     */
    public RemotingConnectException(String addr, Throwable cause) {
        super("connect to <" + addr + "> failed", cause);
    }
}
