/*
 * Holds a requestor id, the service names the request may go to and the payload, all set once in
 * the constructor; the set and the array are kept and returned as given, not copied.
 */
package com.pelbevia.client.request.common;

import java.util.Set;

/**
 * A request sent to one of the named services, expecting a reply.
 */
public class RequestMessage {
    private final String requestorID;
    private final Set<String> svcnames;
    private final byte[] body;

    public RequestMessage(String requestorID, Set<String> svcnames, byte[] body) {
        this.requestorID = requestorID;
        this.svcnames = svcnames;
        this.body = body;
    }

    public String getRequestorID() {
        return requestorID;
    }

    public Set<String> getSvcnames() {
        return svcnames;
    }

    public byte[] getBody() {
        return body;
    }
}
