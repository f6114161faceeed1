/*
 * Carries one consumer group's consumption figures for a topic within a namespace: the size and
 * offset it has consumed, the topic's lowest and highest offsets and message total, how many
 * consumers are online, how many pull requests were made, and a consume model code. Every field is
 * a plain value set one at a time through setters and read back through getters. No method relates
 * one field to another.
 */
package com.pelbevia.client.remoting.body;

/**
 * Consumption statistics of one consumer group on one topic.
 */
public class ConsumerStats {
    private String namespace;
    private String topic;
    private String group;
    private long consumerMsgSize;
    private long consumerMsgOffset;
    /**
     * The topic offset range is held as two independent longs; nothing here checks that the
     * minimum does not exceed the maximum or that consumerMsgOffset lies between them.
     */
    private long topicMinOffset;
    private long topicMaxOffset;
    private long topicMsgTotal;
    /**
     * consumerOnlineCount is an int while pullRequestCount is a long, so a caller holding a long
     * count must narrow it before calling setConsumerOnlineCount.
     */
    private int consumerOnlineCount;
    private long pullRequestCount;
    /**
     * Consume model is a bare int code whose values are not defined in this class; it is stored
     * and printed unchanged.
     */
    private int consumeModel;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public long getConsumerMsgSize() {
        return consumerMsgSize;
    }

    public void setConsumerMsgSize(long consumerMsgSize) {
        this.consumerMsgSize = consumerMsgSize;
    }

    public long getConsumerMsgOffset() {
        return consumerMsgOffset;
    }

    public void setConsumerMsgOffset(long consumerMsgOffset) {
        this.consumerMsgOffset = consumerMsgOffset;
    }

    public long getTopicMinOffset() {
        return topicMinOffset;
    }

    public void setTopicMinOffset(long topicMinOffset) {
        this.topicMinOffset = topicMinOffset;
    }

    public long getTopicMaxOffset() {
        return topicMaxOffset;
    }

    public void setTopicMaxOffset(long topicMaxOffset) {
        this.topicMaxOffset = topicMaxOffset;
    }

    public long getTopicMsgTotal() {
        return topicMsgTotal;
    }

    public void setTopicMsgTotal(long topicMsgTotal) {
        this.topicMsgTotal = topicMsgTotal;
    }

    public int getConsumerOnlineCount() {
        return consumerOnlineCount;
    }

    public void setConsumerOnlineCount(int consumerOnlineCount) {
        this.consumerOnlineCount = consumerOnlineCount;
    }

    public long getPullRequestCount() {
        return pullRequestCount;
    }

    public void setPullRequestCount(long pullRequestCount) {
        this.pullRequestCount = pullRequestCount;
    }

    public int getConsumeModel() {
        return consumeModel;
    }

    public void setConsumeModel(int consumeModel) {
        this.consumeModel = consumeModel;
    }

    @Override
    public String toString() {
        // Prints all eleven fields and quotes the three names; a name that was never set prints as
        // null.
        return "ConsumerStats{" +
                "namespace='" + namespace + '\'' +
                ", topic='" + topic + '\'' +
                ", group='" + group + '\'' +
                ", consumerMsgSize=" + consumerMsgSize +
                ", consumerMsgOffset=" + consumerMsgOffset +
                ", topicMinOffset=" + topicMinOffset +
                ", topicMaxOffset=" + topicMaxOffset +
                ", topicMsgTotal=" + topicMsgTotal +
                ", consumerOnlineCount=" + consumerOnlineCount +
                ", pullRequestCount=" + pullRequestCount +
                ", consumeModel=" + consumeModel +
                '}';
    }
}
