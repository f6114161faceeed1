package com.pelbevia.client.exception;

/**
 * Unchecked base exception of the HTP client API. It may be thrown from lambdas and from methods
 * without a throws clause (configuration handlers, result futures).
 */
public class HTPException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so nothing forces callers to handle it; catch it where a failure matters.
     */
    public HTPException(String message) {
        super(message);
    }

    public HTPException(String message, Throwable cause) {
        super(message, cause);
    }
}
