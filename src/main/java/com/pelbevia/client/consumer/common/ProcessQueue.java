package com.pelbevia.client.consumer.common;

/**
 * Pull state of one broker queue assigned to a consumer by rebalancing. A queue taken away by a
 * later rebalance is marked dropped.
 */
public class ProcessQueue {
    /**
     * Volatile, so a drop set on one thread is seen by pulling threads without a lock.
     */
    private volatile boolean dropped = false;
    /**
     * Starts at construction time, so a newly assigned queue counts as just pulled.
     */
    private volatile long lastPullTimestamp = System.currentTimeMillis();

    public boolean isDropped() {
        return dropped;
    }

    public void setDropped(boolean dropped) {
        this.dropped = dropped;
    }

    public void setLastPullTimestamp(long lastPullTimestamp) {
        this.lastPullTimestamp = lastPullTimestamp;
    }
}
