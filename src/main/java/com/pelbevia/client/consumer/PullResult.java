/*
 * Collects the outcome of one pull in a mutable bean: the constructor sets only the status, and
 * every other field keeps its default (null, 0 or the initial values below) until a setter fills
 * it. buildAck turns the result into a ConsumerAck for chosen offsets, letting a request's
 * non-null values win over the result's own. aclErrorCode sorts the broker status code into
 * permission failures or not. ConsumerCommon reads the status and the found list, and builds a
 * hook context only when the status is FOUND and the list is non-null and non-empty.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.protocol.RequestInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one pull: the status and broker status code, the messages found, the topic's offset
 * range, and, once the consumer side has processed it, who pulled (client id, group, domain,
 * consumer id) and from which broker queue.
 */
public class PullResult {
    /**
     * The only field the constructor sets; a caller can still change it later through
     * setPullStatus.
     */
    private PullStatus pullStatus;
    /**
     * Broker status code of the pull response (spelled as the callers spell it).
     */
    private int statueCode;
    private int requestId;
    private String topic;
    private String domain;
    private String clientId;
    private String groupName;
    private String consumerId;
    private TopicBrokerInfo messageQueue;
    /**
     * Both MessageOffset bounds stay null until set, unlike maxBatchConsumeOffset, which starts as
     * a real (0, 0) object.
     */
    private MessageOffset minConsumeOffset;
    private MessageOffset maxConsumeOffset;
    /**
     * The long queue offsets and the history offset default to 0 when no setter runs, so 0 cannot
     * be told apart from unset.
     */
    private long minConsumeQueueOffset;
    private long maxConsumeQueueOffset;
    private long consumeHistoryOffset;
    /**
     * Highest offset among the messages of this pull; (0, 0) until messages are parsed.
     */
    private MessageOffset maxBatchConsumeOffset = new MessageOffset(0L, 0L);
    /**
     * Starts empty rather than null, but setMsgFoundList can store null, which is why toString and
     * ConsumerCommon both check for null.
     */
    private List<MessageExt> msgFoundList = new ArrayList<>();

    public PullResult(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    /**
     * Builds the ack of the given offsets for this result's topic. Domain, group and client id
     * are taken from the request the pull was built from when known, else from this result.
     */
    public ConsumerAck buildAck(List<MessageOffset> offsets, RequestInfo requestInfo) {
        // The result's values are written first and then overwritten per field. For example, a
        // result with domain "d1" and a request with a null domain and group "g2" gives an ack
        // with domain "d1" and group "g2".
        ConsumerAck consumerAck = new ConsumerAck();
        // The offsets list is stored by reference, so the ack and the caller share one list.
        consumerAck.setOffsets(offsets);
        consumerAck.setTopic(topic);
        consumerAck.setDomain(domain);
        consumerAck.setGroupName(groupName);
        consumerAck.setClientId(clientId);
        // With a null request, the ack keeps only the result's values. In a request, only null
        // fields are skipped; an empty string is non-null and still overrides.
        if (requestInfo != null) {
            if (requestInfo.getTopic() != null) {
                consumerAck.setTopic(requestInfo.getTopic());
            }
            if (requestInfo.getDomain() != null) {
                consumerAck.setDomain(requestInfo.getDomain());
            }
            if (requestInfo.getGroup() != null) {
                consumerAck.setGroupName(requestInfo.getGroup());
            }
            if (requestInfo.getClientId() != null) {
                consumerAck.setClientId(requestInfo.getClientId());
            }
        }
        return consumerAck;
    }

    /**
     * True when the broker refused the pull for authentication or permission reasons.
     */
    public boolean aclErrorCode() {
        // Any status code other than these two gives false, and so does the default when no code
        // was set, unless one of the two codes is itself 0.
        return statueCode == ResponseCode.CB_AUTH_FAILED.getStateCode()
                || statueCode == ResponseCode.CB_PERM_ADMIN_DENY.getStateCode();
    }

    public PullStatus getPullStatus() {
        return pullStatus;
    }

    public void setPullStatus(PullStatus pullStatus) {
        this.pullStatus = pullStatus;
    }

    public int getStatueCode() {
        return statueCode;
    }

    public void setStatueCode(int statueCode) {
        this.statueCode = statueCode;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public TopicBrokerInfo getMessageQueue() {
        return messageQueue;
    }

    public void setMessageQueue(TopicBrokerInfo messageQueue) {
        this.messageQueue = messageQueue;
    }

    public MessageOffset getMinConsumeOffset() {
        return minConsumeOffset;
    }

    public void setMinConsumeOffset(MessageOffset minConsumeOffset) {
        this.minConsumeOffset = minConsumeOffset;
    }

    public MessageOffset getMaxConsumeOffset() {
        return maxConsumeOffset;
    }

    public void setMaxConsumeOffset(MessageOffset maxConsumeOffset) {
        this.maxConsumeOffset = maxConsumeOffset;
    }

    public long getMinConsumeQueueOffset() {
        return minConsumeQueueOffset;
    }

    public void setMinConsumeQueueOffset(long minConsumeQueueOffset) {
        this.minConsumeQueueOffset = minConsumeQueueOffset;
    }

    public long getMaxConsumeQueueOffset() {
        return maxConsumeQueueOffset;
    }

    public void setMaxConsumeQueueOffset(long maxConsumeQueueOffset) {
        this.maxConsumeQueueOffset = maxConsumeQueueOffset;
    }

    public long getConsumeHistoryOffset() {
        return consumeHistoryOffset;
    }

    public void setConsumeHistoryOffset(long consumeHistoryOffset) {
        this.consumeHistoryOffset = consumeHistoryOffset;
    }

    public MessageOffset getMaxBatchConsumeOffset() {
        return maxBatchConsumeOffset;
    }

    public void setMaxBatchConsumeOffset(MessageOffset maxBatchConsumeOffset) {
        this.maxBatchConsumeOffset = maxBatchConsumeOffset;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this result.
     */
    public List<MessageExt> getMsgFoundList() {
        return msgFoundList;
    }

    public void setMsgFoundList(List<MessageExt> msgFoundList) {
        this.msgFoundList = msgFoundList;
    }

    @Override
    public String toString() {
        // Prints the message count rather than the messages, and 0 for a null list; client id,
        // group, consumer id, queue and the long offsets are left out.
        return "PullResult{" +
                "pullStatus=" + pullStatus +
                ", statueCode=" + statueCode +
                ", requestId=" + requestId +
                ", topic='" + topic + '\'' +
                ", domain='" + domain + '\'' +
                ", minConsumeOffset=" + minConsumeOffset +
                ", maxConsumeOffset=" + maxConsumeOffset +
                ", msgFoundList=" + (msgFoundList == null ? 0 : msgFoundList.size()) +
                '}';
    }
}
