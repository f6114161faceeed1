/*
 * Holds an offset and the timestamp it belongs to, both set once by the constructor; only the
 * offset has a getter, and toString prints both.
 */
package com.pelbevia.client.admin;

/**
 * An offset and the timestamp it was looked up for.
 */
public class OffsetAndTimestamp {
    /**
     * No setter exists, so both values stay fixed after construction.
     */
    private long offset;
    private long timestamp;

    public OffsetAndTimestamp(long offset, long timestamp) {
        this.offset = offset;
        this.timestamp = timestamp;
    }

    public long getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "OffsetAndTimestamp{" +
                "offset=" + offset +
                ", timestamp=" + timestamp +
                '}';
    }
}
