package com.pelbevia.client.request.common;

/**
 * Receives the result of an asynchronous request message.
 */
public interface RequestCallback {
    void onSuccess(SendRequestResult sendRequestResult);

    /**
     * Gets the failure in place of a result.
     */
    void onException(Throwable e);
}
