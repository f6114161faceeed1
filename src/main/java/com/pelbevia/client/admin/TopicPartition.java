/*
 * Value key pairing a topic name with a partition number; equality and hashing cover both fields,
 * so instances work as hash map keys.
 */
package com.pelbevia.client.admin;

import java.util.Objects;

/**
 * A partition of a topic, the key of the offsets API results.
 */
public class TopicPartition {
    private final String topic;
    private final int partition;

    public TopicPartition(String topic, int partition) {
        this.topic = topic;
        this.partition = partition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TopicPartition)) {
            return false;
        }
        TopicPartition that = (TopicPartition) o;
        // Objects.equals lets two partitions with a null topic compare equal instead of throwing.
        return partition == that.partition && Objects.equals(topic, that.topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, partition);
    }

    @Override
    public String toString() {
        // Example: topic t with partition 2 prints as t-2.
        return topic + "-" + partition;
    }
}
