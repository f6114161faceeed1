package com.pelbevia.client.exception;

import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;

/**
 * A non-success status answered by a broker or name server. The response code is the status code
 * of the response (ResponseCode numbers).
 */
public class TLQBrokerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int responseCode;
    private final String errorMessage;

    public TLQBrokerException(int responseCode, String errorMessage) {
        // The message reads like "CODE: 17  DESC: <remark>", with two spaces before DESC.
        super("CODE: " + responseCode + "  DESC: " + errorMessage);
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Builds the exception for a status code, with the remark the given server type has for it.
     */
    public static TLQBrokerException FromTypeAndCode(int responseCode, ResponseCodeType type) {
        // The remark depends on the server type, so the same code can read differently for a
        // broker and a name server.
        return new TLQBrokerException(responseCode, ResponseCode.getStateCodeForRemark(type, responseCode));
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
