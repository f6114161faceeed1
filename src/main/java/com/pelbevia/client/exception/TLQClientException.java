package com.pelbevia.client.exception;

/**
 * Client-side error: bad arguments, bad state, a failed or missing response. It is unchecked
 * (a subtype of HTPException), because the HTP consumer constructors declare only HTPException
 * while calling setters that throw it, and config handlers call such setters inside lambdas.
 * The response code is -1 unless one is given; client-side codes are 11xxx, 400 is a rejected
 * admin request, other codes are server status codes.
 */
public class TLQClientException extends HTPException {
    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 with the cause constructor until setResponseCode is called.
     */
    private int responseCode = -1;
    private String errorMessage;

    public TLQClientException(String errorMessage, Throwable cause) {
        // The message here is errorMessage alone, without the CODE/DESC prefix.
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    public TLQClientException(int responseCode, String errorMessage) {
        super("CODE: " + responseCode + "  DESC: " + errorMessage);
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Sets the code and returns this exception, so it can be thrown in the same expression.
     */
    public TLQClientException setResponseCode(int responseCode) {
        // Changes only the code; getMessage keeps the text built at construction.
        this.responseCode = responseCode;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
