package com.pelbevia.client.exception;

/**
 * Client-side failure of the HTP API (for example while enabling message trace).
 */
public class HTPClientException extends HTPException {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, with no cause and no response code.
     */
    public HTPClientException(String message) {
        super(message);
    }
}
