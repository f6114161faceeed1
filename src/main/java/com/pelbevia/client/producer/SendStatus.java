package com.pelbevia.client.producer;

/**
 * Outcome of a send.
 */
public enum SendStatus {
    /**
     * Only these two outcomes exist; code switching on this handles exactly two values.
     */
    SEND_OK,
    SEND_FAILED
}
