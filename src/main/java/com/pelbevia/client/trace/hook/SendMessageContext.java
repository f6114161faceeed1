/*
 * Mutable holder that the producer fills and passes to SendMessageHook. The trace hook reads it
 * after the send to build one SEND record per message.
 */
package com.pelbevia.client.trace.hook;

import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendResult;

import java.util.List;

/**
 * What a send hook sees of one send: the request id, the messages, the producer group, namespace
 * and broker, and either the result or the exception.
 */
public class SendMessageContext {
    /**
     * Copied unchanged into every record of the send.
     */
    private int requestId;
    /**
     * When the list holds exactly one message and sendResult has a message id, the trace hook
     * takes that id instead of the message's own.
     */
    private List<Message> message;
    private String producerGroup;
    private String domain;
    private String brokerAddr;
    /**
     * Its status is used only when sendBatchResult is null.
     */
    private SendResult sendResult;
    /**
     * When set, its status decides success over any status in sendResult.
     */
    private SendBatchResult sendBatchResult;
    /**
     * A non-null exception makes every record of the send unsuccessful, whatever status either
     * result reports.
     */
    private Exception exception;

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public List<Message> getMessage() {
        return message;
    }

    public void setMessage(List<Message> message) {
        this.message = message;
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getBrokerAddr() {
        return brokerAddr;
    }

    public void setBrokerAddr(String brokerAddr) {
        this.brokerAddr = brokerAddr;
    }

    public SendResult getSendResult() {
        return sendResult;
    }

    public void setSendResult(SendResult sendResult) {
        this.sendResult = sendResult;
    }

    public SendBatchResult getSendBatchResult() {
        return sendBatchResult;
    }

    public void setSendBatchResult(SendBatchResult sendBatchResult) {
        this.sendBatchResult = sendBatchResult;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
