package com.pelbevia.client.consumer.common;

import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * Deprecated roll-back-by-time request; the encoder reads only the common fields (domain and
 * cluster name).
 */
public class RollbackByTimeRequest extends CommonMessage {
    /**
     * Not encoded, because the encoder reads only the common fields, so this value does not reach
     * the broker.
     */
    private long timestamp;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
