/*
 * Mutable per-topic counters for delayed messages, keyed by namespace and topic: the total count,
 * the delivered count, the failed count and a maximum time value. Setters store values as given
 * with no checks, so the counts need not add up and may even be negative.
 */
package com.pelbevia.client.remoting.body;

/**
 * Delayed-message statistics of one topic.
 */
public class ScheduleMsgStatistic {
    private String namespace;
    private String topic;
    /**
     * The counters are primitive longs, so a statistic that was never filled in reads as 0, not
     * null.
     */
    private long msgNum;
    private long deliveredNum;
    private long failedNum;
    private long maxTime;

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

    public long getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(long msgNum) {
        this.msgNum = msgNum;
    }

    public long getDeliveredNum() {
        return deliveredNum;
    }

    public void setDeliveredNum(long deliveredNum) {
        this.deliveredNum = deliveredNum;
    }

    public long getFailedNum() {
        return failedNum;
    }

    public void setFailedNum(long failedNum) {
        this.failedNum = failedNum;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    @Override
    public String toString() {
        // Lists every field, so the printed form shows the whole content of the object.
        return "ScheduleMsgStatistic{" +
                "namespace='" + namespace + '\'' +
                ", topic='" + topic + '\'' +
                ", msgNum=" + msgNum +
                ", deliveredNum=" + deliveredNum +
                ", failedNum=" + failedNum +
                ", maxTime=" + maxTime +
                '}';
    }
}
