/*
 * Holds one ack as a mutable bean. It is either built empty and filled by setters, as
 * PullResult.buildAck does, or built all at once by the five-argument constructor, as
 * ConsumerCommon.submitAck does.
 */
package com.pelbevia.client.consumer.common;

import com.pelbevia.client.message.MessageOffset;

import java.util.ArrayList;
import java.util.List;

/**
 * Acknowledgement of pulled messages: which group of which client acknowledges which offsets of
 * one topic.
 */
public class ConsumerAck {
    private String topic;
    private String domain;
    private String groupName;
    private String clientId;
    /**
     * Starts as an empty list, but the constructor and setOffsets store whatever reference they
     * get. A null argument therefore leaves this null, and later changes to the caller's list show
     * up here.
     */
    private List<MessageOffset> offsets = new ArrayList<>();

    public ConsumerAck() {
    }

    public ConsumerAck(String topic, String domain, String groupName, String clientId, List<MessageOffset> offsets) {
        this.topic = topic;
        this.domain = domain;
        this.groupName = groupName;
        this.clientId = clientId;
        this.offsets = offsets;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public List<MessageOffset> getOffsets() {
        return offsets;
    }

    public void setOffsets(List<MessageOffset> offsets) {
        this.offsets = offsets;
    }

    /**
     * Offsets are printed through the list's own toString, so each entry relies on MessageOffset's
     * toString.
     */
    @Override
    public String toString() {
        return "ConsumerAck{" +
                "topic='" + topic + '\'' +
                ", domain='" + domain + '\'' +
                ", groupName='" + groupName + '\'' +
                ", clientId='" + clientId + '\'' +
                ", offsets=" + offsets +
                '}';
    }
}
