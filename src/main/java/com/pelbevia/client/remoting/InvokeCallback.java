package com.pelbevia.client.remoting;

/**
 * Completion of an invokeAsync call: called once, with the response, a send failure or a time-out
 * recorded in the future.
 */
public interface InvokeCallback {
    /**
     * Read isSendRequestOK, isTimeout and getResponseCommand; the response may be null.
     */
    void operationComplete(ResponseFuture responseFuture);
}
