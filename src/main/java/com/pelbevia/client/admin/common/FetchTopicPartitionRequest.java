package com.pelbevia.client.admin.common;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.Collection;

/**
 * Request for the partitions of some topics of a domain (command 6012).
 */
public class FetchTopicPartitionRequest extends CommonMessage {
    private Collection<String> topics;

    public FetchTopicPartitionRequest() {
        // Every instance carries command 6012 from construction on.
        setCommandType(6012);
    }

    public void setTopics(Collection<String> topics) {
        // The field holds the caller's collection itself, so later changes to it are visible here.
        this.topics = topics;
    }
}
