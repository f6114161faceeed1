package com.pelbevia.client.producer;

/**
 * Receives the result of an asynchronous send.
 */
public interface SendCallback {
    /**
     * The result carries its own status; read getSendStatus.
     */
    void onSuccess(SendResult sendResult);

    void onException(Throwable e);
}
