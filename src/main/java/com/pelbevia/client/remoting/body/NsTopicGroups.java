/*
 * Lists the topic-group entries of one namespace; both values are set in the constructor and there
 * are no setters.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

/**
 * The consumer groups of the topics of one namespace.
 */
public class NsTopicGroups {
    private String namespace;
    private List<TopicGroup> topicGroupList;

    /**
     * The list is stored by reference, not copied, and stays null if the caller passes null.
     */
    public NsTopicGroups(String namespace, List<TopicGroup> topicGroupList) {
        this.namespace = namespace;
        this.topicGroupList = topicGroupList;
    }

    public String getNamespace() {
        return namespace;
    }

    public List<TopicGroup> getTopicGroupList() {
        return topicGroupList;
    }

    @Override
    public String toString() {
        return "NsTopicGroups{" +
                "namespace='" + namespace + '\'' +
                ", topicGroupList=" + topicGroupList +
                '}';
    }
}
