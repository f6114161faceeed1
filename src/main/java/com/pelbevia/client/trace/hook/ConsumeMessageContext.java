/*
 * Mutable holder that a consumer fills and passes to each ConsumeMessageHook call. The trace hook
 * reads these fields into one record per message.
 */
package com.pelbevia.client.trace.hook;

import com.pelbevia.client.message.MessageExt;

import java.util.List;

/**
 * What a consume hook sees: the consumer group, domain and topic, the messages, whether consuming
 * them succeeded, the broker, and the request id of the ack.
 */
public class ConsumeMessageContext {
    /**
     * A null group is not filtered by the trace hook, so such a context is recorded by every
     * consumer's dispatcher.
     */
    private String consumerGroup;
    private String domain;
    /**
     * When this is null, the trace hook falls back to each message's own topic.
     */
    private String topic;
    private List<MessageExt> msgList;
    /**
     * Read only into CONSUME_AFTER and CONSUME_ACK records; CONSUME_BEFORE records leave it out.
     */
    private boolean success;
    private String brokerAddr;
    /**
     * Written only into CONSUME_ACK records.
     */
    private int requestId;

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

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

    public List<MessageExt> getMsgList() {
        return msgList;
    }

    public void setMsgList(List<MessageExt> msgList) {
        this.msgList = msgList;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getBrokerAddr() {
        return brokerAddr;
    }

    public void setBrokerAddr(String brokerAddr) {
        this.brokerAddr = brokerAddr;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
}
