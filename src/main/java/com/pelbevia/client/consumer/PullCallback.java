package com.pelbevia.client.consumer;

/**
 * Receives the result of an asynchronous pull.
 */
public interface PullCallback {
    /**
     * handOver calls this between the hooks; if it throws, the hook context is marked unsuccessful
     * and the exception still propagates.
     */
    void onSuccess(PullResult pullResult);

    void onException(Throwable e);
}
