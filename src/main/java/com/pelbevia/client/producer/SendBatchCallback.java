package com.pelbevia.client.producer;

/**
 * Receives the result of an asynchronous batch send.
 */
public interface SendBatchCallback {
    /**
     * The result carries its own status; read getSendStatus.
     */
    void onSuccess(SendBatchResult sendBatchResult);

    void onException(Throwable e);
}
