package com.pelbevia.client.remoting.exception;

/**
 * A command could not be encoded or decoded, or its content is not what was expected.
 */
public class RemotingCommandException extends RemotingException {
    /**
     * Fixed so that serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message. The failure is about content, not about a connection, so there is no
     * cause.
     */
    public RemotingCommandException(String message) {
        super(message);
    }
}
