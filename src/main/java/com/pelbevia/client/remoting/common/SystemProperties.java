/*
 * Mutable set of per-message system attributes, each set on its own with no checks between them.
 * delayLevel is boxed and starts null, while reconsumeTimes is boxed but never null here, and the
 * two times are primitive longs.
 */
package com.pelbevia.client.remoting.common;

import com.pelbevia.client.common.CommunicationMode;

/**
 * System attributes of a message: the ones sent with it (tag, delay level, id, reconsume count,
 * dead-letter origin, source topic and domain, delivery and send time) and the client-side ones
 * (communication mode, offset message id).
 */
public class SystemProperties {
    private String msgId;
    private String tag;
    /**
     * null = no delay level set.
     */
    private Integer delayLevel;
    /**
     * Starts at 0, and its setter takes an int, so getReconsumeTimes never returns null and
     * callers may unbox it directly.
     */
    private Integer reconsumeTimes = 0;
    /**
     * Null until set. toString prints it through DeadLetterQueue's own toString.
     */
    private DeadLetterQueue deadLetterQueue;
    private String sourceTopic;
    private String sourceDomain;
    /**
     * Both times are primitive longs, so a time that was never set reads 0.
     */
    private long deliverTime;
    private long sendTime;
    private CommunicationMode communicationMode;
    private String msgidOffset;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Callers must check for null before unboxing, since a message with no level set returns null
     * here.
     */
    public Integer getDelayLevel() {
        return delayLevel;
    }

    /**
     * Takes a primitive int, so after any call the level can no longer read as null.
     */
    public void setDelayLevel(int delayLevel) {
        this.delayLevel = delayLevel;
    }

    public Integer getReconsumeTimes() {
        return reconsumeTimes;
    }

    public void setReconsumeTimes(int reconsumeTimes) {
        this.reconsumeTimes = reconsumeTimes;
    }

    public DeadLetterQueue getDeadLetterQueue() {
        return deadLetterQueue;
    }

    public void setDeadLetterQueue(DeadLetterQueue deadLetterQueue) {
        this.deadLetterQueue = deadLetterQueue;
    }

    public String getSourceTopic() {
        return sourceTopic;
    }

    public void setSourceTopic(String sourceTopic) {
        this.sourceTopic = sourceTopic;
    }

    public String getSourceDomain() {
        return sourceDomain;
    }

    public void setSourceDomain(String sourceDomain) {
        this.sourceDomain = sourceDomain;
    }

    public long getDeliverTime() {
        return deliverTime;
    }

    public void setDeliverTime(long deliverTime) {
        this.deliverTime = deliverTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public CommunicationMode getCommunicationMode() {
        return communicationMode;
    }

    public void setCommunicationMode(CommunicationMode communicationMode) {
        this.communicationMode = communicationMode;
    }

    public String getMsgidOffset() {
        return msgidOffset;
    }

    public void setMsgidOffset(String msgidOffset) {
        this.msgidOffset = msgidOffset;
    }

    @Override
    public String toString() {
        // Prints every field, the client-side ones included. A null delayLevel prints as "null",
        // whereas an unset time prints 0.
        return "SystemProperties{" +
                "msgId='" + msgId + '\'' +
                ", tag='" + tag + '\'' +
                ", delayLevel=" + delayLevel +
                ", reconsumeTimes=" + reconsumeTimes +
                ", deadLetterQueue=" + deadLetterQueue +
                ", sourceTopic='" + sourceTopic + '\'' +
                ", sourceDomain='" + sourceDomain + '\'' +
                ", deliverTime=" + deliverTime +
                ", sendTime=" + sendTime +
                ", communicationMode=" + communicationMode +
                ", msgidOffset='" + msgidOffset + '\'' +
                '}';
    }
}
