/*
 * Records how far one consumer group has got: a status code, the offset it has consumed up to, and
 * a message count, each set separately through setters.
 */
package com.pelbevia.client.remoting.body;

/**
 * Consumption progress of one consumer group on a topic.
 */
public class GroupProgress {
    private String groupName;
    /**
     * statusCode is an int whose values are not defined in this class; it is stored and printed as
     * given.
     */
    private int statusCode;
    /**
     * Offset and message count default to 0 until set, so a progress entry whose setters never ran
     * reads as zero.
     */
    private long consumerOffset;
    private long consumerMsgNum;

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

    public long getConsumerMsgNum() {
        return consumerMsgNum;
    }

    public void setConsumerMsgNum(long consumerMsgNum) {
        this.consumerMsgNum = consumerMsgNum;
    }

    @Override
    public String toString() {
        return "GroupProgress{" +
                "groupName='" + groupName + '\'' +
                ", statusCode=" + statusCode +
                ", consumerOffset=" + consumerOffset +
                ", consumerMsgNum=" + consumerMsgNum +
                '}';
    }
}
