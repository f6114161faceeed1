package com.pelbevia.client.common;

/**
 * How a pulling thread pool moves over the broker nodes of a topic: in turn, or staying on one node until it fails.
 */
public enum NodeRollPolicy {
    /**
     * Each pull goes to the next node of the topic in turn.
     */
    ROUND_ROBIN,
    STICKY
}
