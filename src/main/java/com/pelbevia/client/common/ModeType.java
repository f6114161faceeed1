package com.pelbevia.client.common;

/**
 * Messaging model of a topic: point-to-point queue or publish/subscribe topic.
 */
public enum ModeType {
    QUEUE,
    TOPIC
}
