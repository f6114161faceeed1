package com.pelbevia.client.common;

/**
 * How a request is sent: wait for the response, get it through a callback, or send without a response.
 */
public enum CommunicationMode {
    /**
     * The caller blocks until the response arrives.
     */
    SYNC,
    ASYNC,
    /**
     * No response is awaited or delivered.
     */
    ONEWAY
}
