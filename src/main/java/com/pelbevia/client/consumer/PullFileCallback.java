package com.pelbevia.client.consumer;

/**
 * Receives the result of an asynchronous file pull.
 */
public interface PullFileCallback {
    void onSuccess(PullFileResult pullFileResult);

    /**
     * Called with the failure of the file pull rather than a result.
     */
    void onException(Throwable e);
}
