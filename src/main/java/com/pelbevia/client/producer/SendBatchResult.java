package com.pelbevia.client.producer;

import java.util.Collections;
import java.util.Map;

/**
 * Outcome of one batch send: status, the batch id (the request id) and, on success with offsets,
 * the server offset id of each message keyed by its message id.
 */
public class SendBatchResult {
    private SendStatus sendStatus;
    private String batchId;
    private Map<String, String> msgIdToOffsetMsgId;
    /**
     * Set only through setBrokerName and null until then; no constructor takes it.
     */
    private String brokerName;

    public SendBatchResult(SendStatus sendStatus, String batchId) {
        // Uses an immutable empty map, so the getter never returns null on this path, but callers
        // cannot add to it.
        this(sendStatus, batchId, Collections.<String, String>emptyMap());
    }

    public SendBatchResult(SendStatus sendStatus, String batchId, Map<String, String> msgIdToOffsetMsgId) {
        this.sendStatus = sendStatus;
        this.batchId = batchId;
        // The map is kept as given, not copied, so a null map stays null.
        this.msgIdToOffsetMsgId = msgIdToOffsetMsgId;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public String getBatchId() {
        return batchId;
    }

    public Map<String, String> getMsgIdToOffsetMsgId() {
        return msgIdToOffsetMsgId;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    @Override
    public String toString() {
        return "SendBatchResult{" +
                "sendStatus=" + sendStatus +
                ", batchId='" + batchId + '\'' +
                ", msgIdToOffsetMsgId=" + msgIdToOffsetMsgId +
                ", brokerName='" + brokerName + '\'' +
                '}';
    }
}
