package com.pelbevia.client.remoting.exception;

/**
 * The request was refused on the client side because too many requests are outstanding, or a
 * busy server was avoided.
 */
public class RemotingTooMuchRequestException extends RemotingException {
    /**
     * Fixed so that serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * NettyRemotingClient throws this before the request is written.
     */
    public RemotingTooMuchRequestException(String message) {
        super(message);
    }
}
