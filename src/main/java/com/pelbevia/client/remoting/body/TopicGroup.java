/*
 * Pairs a topic name with its group-name list, both fixed at construction since there are no
 * setters. The list is held as passed, so it can still change through other references to it.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

/**
 * A topic and its consumer group names.
 */
public class TopicGroup {
    private String topicName;
    private List<String> groupName;

    public TopicGroup(String topicName, List<String> groupName) {
        this.topicName = topicName;
        this.groupName = groupName;
    }

    public String getTopicName() {
        return topicName;
    }

    public List<String> getGroupName() {
        return groupName;
    }

    @Override
    public String toString() {
        return "TopicGroup{" +
                "topicName='" + topicName + '\'' +
                ", groupName=" + groupName +
                '}';
    }
}
