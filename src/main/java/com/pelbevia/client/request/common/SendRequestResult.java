/*
 * Set once in the constructor with the send status, requestor id and body, and passed to
 * RequestCallback.onSuccess; the body array is returned as stored, so a change by one reader shows
 * to every other.
 */
package com.pelbevia.client.request.common;

import com.pelbevia.client.producer.SendStatus;

/**
 * Outcome of a request message: status, the requestor id and the body.
 */
public class SendRequestResult {
    private final SendStatus sendStatus;
    private final String requestorID;
    private final byte[] body;

    public SendRequestResult(SendStatus sendStatus, String requestorID, byte[] body) {
        this.sendStatus = sendStatus;
        this.requestorID = requestorID;
        this.body = body;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public String getRequestorID() {
        return requestorID;
    }

    public byte[] getBody() {
        return body;
    }
}
