package com.pelbevia.client.consumer.common;

/**
 * Committed offset of one topic partition. The offset commands have no wire format, so it carries
 * no fields.
 */
public class TopicCommitOffset {
}
