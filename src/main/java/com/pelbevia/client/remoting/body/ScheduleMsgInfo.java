/*
 * Mutable holder for one delayed message as a broker reports it: its id, tag, source namespace and
 * topic, raw body, and the send and delivery times. Each setter stores its value with no checks,
 * so any field may be null or 0 until it is filled in.
 */
package com.pelbevia.client.remoting.body;

/**
 * A delayed message waiting on a broker.
 */
public class ScheduleMsgInfo {
    /**
     * The setter stores the caller's array itself, so later changes to that array show through
     * here.
     */
    private byte[] body;
    private long deliveryTime;
    private String msgId;
    private long sendTime;
    private String tag;
    private String sourceNamespace;
    private String sourceTopic;

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public long getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSourceNamespace() {
        return sourceNamespace;
    }

    public void setSourceNamespace(String sourceNamespace) {
        this.sourceNamespace = sourceNamespace;
    }

    public String getSourceTopic() {
        return sourceTopic;
    }

    public void setSourceTopic(String sourceTopic) {
        this.sourceTopic = sourceTopic;
    }

    @Override
    public String toString() {
        // Prints only the body length, never its bytes. A null body prints as length 0, the same
        // as an empty array.
        return "ScheduleMsgInfo{" +
                "msgId='" + msgId + '\'' +
                ", tag='" + tag + '\'' +
                ", sourceNamespace='" + sourceNamespace + '\'' +
                ", sourceTopic='" + sourceTopic + '\'' +
                ", sendTime=" + sendTime +
                ", deliveryTime=" + deliveryTime +
                ", bodyLength=" + (body == null ? 0 : body.length) +
                '}';
    }
}
