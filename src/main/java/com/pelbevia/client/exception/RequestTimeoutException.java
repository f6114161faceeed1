package com.pelbevia.client.exception;

/**
 * A request got no response within its timeout.
 */
public class RequestTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, unlike the HTP exceptions, so callers must catch or declare it.
     */
    public RequestTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
