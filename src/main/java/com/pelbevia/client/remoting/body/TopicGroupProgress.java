/*
 * Mutable report of one topic: its lowest and highest offsets, a total message count and a list of
 * per-group progress entries. Values are stored as given, and nothing here checks that minOffset
 * is at most maxOffset or that the total matches the offset span.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

/**
 * Offset range and message count of a topic, with the progress of each consumer group.
 */
public class TopicGroupProgress {
    private String topic;
    private long maxOffset;
    private long minOffset;
    private long msgTotalNum;
    /**
     * Null until setGroupProgress is called. The getter returns the stored list itself, so callers
     * share it.
     */
    private List<GroupProgress> groupProgress;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getMaxOffset() {
        return maxOffset;
    }

    public void setMaxOffset(long maxOffset) {
        this.maxOffset = maxOffset;
    }

    public long getMinOffset() {
        return minOffset;
    }

    public void setMinOffset(long minOffset) {
        this.minOffset = minOffset;
    }

    public long getMsgTotalNum() {
        return msgTotalNum;
    }

    public void setMsgTotalNum(long msgTotalNum) {
        this.msgTotalNum = msgTotalNum;
    }

    public List<GroupProgress> getGroupProgress() {
        return groupProgress;
    }

    public void setGroupProgress(List<GroupProgress> groupProgress) {
        this.groupProgress = groupProgress;
    }

    @Override
    public String toString() {
        // The list's toString prints each GroupProgress entry by calling that entry's own
        // toString.
        return "TopicGroupProgress{" +
                "topic='" + topic + '\'' +
                ", maxOffset=" + maxOffset +
                ", minOffset=" + minOffset +
                ", msgTotalNum=" + msgTotalNum +
                ", groupProgress=" + groupProgress +
                '}';
    }
}
