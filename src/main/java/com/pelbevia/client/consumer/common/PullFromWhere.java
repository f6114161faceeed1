package com.pelbevia.client.consumer.common;

/**
 * Where a PullOffset consumer starts: the offset kept locally, or the latest offset on the server.
 */
public enum PullFromWhere {
    /**
     * Constant order fixes ordinal(); reordering changes any stored ordinal value.
     */
    LocalOffset,
    RemoteOffset
}
