/*
 * Holds the answer to a group progress query as a mutable bean with no logic. Every field is null
 * or 0 until set, and nothing here checks that consumerOffset lies between minOffset and
 * maxOffset.
 */
package com.pelbevia.client.consumer;

/**
 * Progress of one consumer group on one topic: the group's consume offset against the topic's
 * offset range, and the broker's status code for that group.
 */
public class QueryGroupProgressResult {
    private String domain;
    private String topic;
    private String groupName;
    /**
     * Kept as a raw int; unlike PullResult, this class does not compare it to any ResponseCode.
     */
    private int statusCode;
    /**
     * No derived value is stored. For example, the gap between maxOffset 120 and consumerOffset
     * 100, that is 20, has to be worked out from the getters.
     */
    private long consumerOffset;
    private long minOffset;
    private long maxOffset;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public long getConsumerOffset() {
        return consumerOffset;
    }

    public void setConsumerOffset(long consumerOffset) {
        this.consumerOffset = consumerOffset;
    }

    public long getMinOffset() {
        return minOffset;
    }

    public void setMinOffset(long minOffset) {
        this.minOffset = minOffset;
    }

    public long getMaxOffset() {
        return maxOffset;
    }

    public void setMaxOffset(long maxOffset) {
        this.maxOffset = maxOffset;
    }

    /**
     * Unlike PullResult.toString, this prints every field.
     */
    @Override
    public String toString() {
        return "QueryGroupProgressResult{" +
                "domain='" + domain + '\'' +
                ", topic='" + topic + '\'' +
                ", groupName='" + groupName + '\'' +
                ", statusCode=" + statusCode +
                ", consumerOffset=" + consumerOffset +
                ", minOffset=" + minOffset +
                ", maxOffset=" + maxOffset +
                '}';
    }
}
