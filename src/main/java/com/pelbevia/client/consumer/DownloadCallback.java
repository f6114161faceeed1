package com.pelbevia.client.consumer;

/**
 * Receives the result of an asynchronous file message pull.
 */
public interface DownloadCallback {
    void onSuccess(DownloadResult downloadResult);

    /**
     * Called with the failure of the download rather than a result.
     */
    void onException(Throwable e);
}
