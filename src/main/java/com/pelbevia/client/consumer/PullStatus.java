package com.pelbevia.client.consumer;

/**
 * Outcome of a pull: messages found, nothing new, or the requested messages were deleted.
 */
public enum PullStatus {
    /**
     * In ConsumerCommon only FOUND results with messages run the consume hooks.
     */
    FOUND,
    NO_NEW_MSG,
    MSG_DELETED
}
