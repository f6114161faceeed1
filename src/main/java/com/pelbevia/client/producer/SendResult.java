/*
 * Holds the outcome of one message send. Which fields are filled depends on the constructor used,
 * and the rest stay null. Only brokerName can change after construction.
 */
package com.pelbevia.client.producer;

/**
 * Outcome of sending one message: status, the client message id and, when the broker reported
 * it, the server offset id ("term@entryIndex@offset" in hex) and the cluster.
 */
public class SendResult {
    private SendStatus sendStatus;
    private String msgId;
    private String offsetMsgId;
    private String cluster;
    private String brokerName;

    /**
     * Status only. msgId, cluster and offsetMsgId stay null.
     */
    public SendResult(SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public SendResult(SendStatus sendStatus, String msgId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
    }

    /**
     * Sets brokerName but leaves cluster and offsetMsgId null.
     */
    public SendResult(SendStatus sendStatus, String msgId, String brokerName) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
        this.brokerName = brokerName;
    }

    /**
     * The only constructor that sets cluster and offsetMsgId. brokerName stays null until
     * setBrokerName is called.
     */
    public SendResult(SendStatus sendStatus, String msgId, String cluster, String offsetMsgId) {
        this.sendStatus = sendStatus;
        this.msgId = msgId;
        this.cluster = cluster;
        this.offsetMsgId = offsetMsgId;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getOffsetMsgId() {
        return offsetMsgId;
    }

    public String getCluster() {
        return cluster;
    }

    public String getBrokerName() {
        return brokerName;
    }

    /**
     * The one mutable field. It lets a broker name be attached to a result built by any
     * constructor.
     */
    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    @Override
    public String toString() {
        return "SendResult{" +
                "sendStatus=" + sendStatus +
                ", msgId='" + msgId + '\'' +
                ", offsetMsgId='" + offsetMsgId + '\'' +
                ", cluster='" + cluster + '\'' +
                ", brokerName='" + brokerName + '\'' +
                '}';
    }
}
