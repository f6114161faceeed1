package com.pelbevia.client.remoting.common;

/**
 * Dead-letter information of a message sent back after failed consumption: the id of the
 * original message and the topic it came from.
 */
public class DeadLetterQueue {
    private String messageId;
    private Resource topic;

    public DeadLetterQueue(String messageId, Resource topic) {
        // Set only here; there are no setters. Null arguments are stored as given.
        this.messageId = messageId;
        this.topic = topic;
    }

    public String getMessageId() {
        return messageId;
    }

    public Resource getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        return "DeadLetterQueue{" +
                "messageId='" + messageId + '\'' +
                ", topic=" + topic +
                '}';
    }
}
