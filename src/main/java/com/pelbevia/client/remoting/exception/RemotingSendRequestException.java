package com.pelbevia.client.remoting.exception;

/**
 * A request could not be written to the given address.
 */
public class RemotingSendRequestException extends RemotingException {
    /**
     * Fixed so that serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * cause holds the write failure when there is one. It may be null.
     */
    public RemotingSendRequestException(String addr, Throwable cause) {
        super("send request to <" + addr + "> failed", cause);
    }
}
