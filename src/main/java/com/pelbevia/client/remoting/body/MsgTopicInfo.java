/*
 * Describes one topic's message count and, when known, its lowest and highest MessageOffset. All
 * fields are set in a constructor and only read afterwards.
 */
package com.pelbevia.client.remoting.body;

import com.pelbevia.client.message.MessageOffset;

/**
 * Message count and offset range of one topic; msgNum -1 means the topic was not found.
 */
public class MsgTopicInfo {
    private String topicName;
    private long msgNum;
    private MessageOffset minOffset;
    private MessageOffset maxOffset;

    /**
     * Count-only form: minOffset and maxOffset stay null, so code that reads the offsets must
     * allow for null.
     */
    public MsgTopicInfo(String topicName, long msgNum) {
        this.topicName = topicName;
        this.msgNum = msgNum;
    }

    /**
     * Full form with both offset bounds; the objects are kept as given and are not compared with
     * each other.
     */
    public MsgTopicInfo(String topicName, long msgNum, MessageOffset minOffset, MessageOffset maxOffset) {
        this.topicName = topicName;
        this.msgNum = msgNum;
        this.minOffset = minOffset;
        this.maxOffset = maxOffset;
    }

    public String getTopicName() {
        return topicName;
    }

    public long getMsgNum() {
        return msgNum;
    }

    public MessageOffset getMinOffset() {
        return minOffset;
    }

    public MessageOffset getMaxOffset() {
        return maxOffset;
    }

    @Override
    public String toString() {
        return "MsgTopicInfo{" +
                "topicName='" + topicName + '\'' +
                ", msgNum=" + msgNum +
                ", minOffset=" + minOffset +
                ", maxOffset=" + maxOffset +
                '}';
    }
}
