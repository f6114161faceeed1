/*
 * Holds the requestor id and payload of a reply, both set once; the array is returned as stored,
 * not copied.
 */
package com.pelbevia.client.request.common;

/**
 * A service's reply to a requestor.
 */
public class RequestorResp {
    private final String requestorID;
    private final byte[] body;

    public RequestorResp(String requestorID, byte[] body) {
        this.requestorID = requestorID;
        this.body = body;
    }

    public String getRequestorID() {
        return requestorID;
    }

    public byte[] getBody() {
        return body;
    }
}
