/*
 * Mutable record that a client fills in for one consumer group, collected by HeartbeatData into a
 * HashSet. The class overrides neither equals nor hashCode, so that set holds two separate entries
 * that name the same group. Enum and strategy fields stay null until set.
 */
package com.pelbevia.client.remoting.common;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullType;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumer entry of a heartbeat: the group, where it starts consuming, its message model and
 * allocation strategy (together they give the rebalance policy), and the subscribed topics.
 */
public class ConsumerData {
    private String groupName;
    private PullType pullType;
    private ConsumeModel messageModel;
    private AllocateMessageQueueStrategy allocateMessageQueueStrategy;
    /**
     * Starts as an empty list, so subscriptions can be added through getResource without a null
     * check. setResource swaps in the caller's list, which may be null.
     */
    private List<Resource> resource = new ArrayList<>();

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public PullType getPullType() {
        return pullType;
    }

    public void setPullType(PullType pullType) {
        this.pullType = pullType;
    }

    public ConsumeModel getMessageModel() {
        return messageModel;
    }

    public void setMessageModel(ConsumeModel messageModel) {
        this.messageModel = messageModel;
    }

    public AllocateMessageQueueStrategy getAllocateMessageQueueStrategy() {
        return allocateMessageQueueStrategy;
    }

    public void setAllocateMessageQueueStrategy(AllocateMessageQueueStrategy allocateMessageQueueStrategy) {
        this.allocateMessageQueueStrategy = allocateMessageQueueStrategy;
    }

    public List<Resource> getResource() {
        return resource;
    }

    public void setResource(List<Resource> resource) {
        this.resource = resource;
    }
}
