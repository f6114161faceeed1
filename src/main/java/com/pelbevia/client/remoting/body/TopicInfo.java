/*
 * Mutable wrapper around a single topic name, used as the element type of the per-namespace lists
 * in TopicList.
 */
package com.pelbevia.client.remoting.body;

/**
 * A topic of a namespace.
 */
public class TopicInfo {
    private String topicName;

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    @Override
    public String toString() {
        return "TopicInfo{" +
                "topicName='" + topicName + '\'' +
                '}';
    }
}
