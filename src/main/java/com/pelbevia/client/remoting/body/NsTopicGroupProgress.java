/*
 * Files one namespace's TopicGroupProgress entries under the namespace name, with a setter for
 * each field.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

/**
 * Consumption progress of the topics of one namespace.
 */
public class NsTopicGroupProgress {
    private String namespace;
    /**
     * Unlike the lists in ClientInstanceInfo, this list has no initial value and stays null until
     * setTopicGroupProgress runs.
     */
    private List<TopicGroupProgress> topicGroupProgress;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public List<TopicGroupProgress> getTopicGroupProgress() {
        return topicGroupProgress;
    }

    public void setTopicGroupProgress(List<TopicGroupProgress> topicGroupProgress) {
        this.topicGroupProgress = topicGroupProgress;
    }

    @Override
    public String toString() {
        return "NsTopicGroupProgress{" +
                "namespace='" + namespace + '\'' +
                ", topicGroupProgress=" + topicGroupProgress +
                '}';
    }
}
