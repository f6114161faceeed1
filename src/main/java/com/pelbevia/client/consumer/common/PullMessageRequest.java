/*
 * A mutable holder of one pull's parameters, filled through setters with no validation and no
 * defaults beyond Java's null, zero and false. consumerId, recvBufSize, consumeFlag and queid have
 * setters only, so this class never hands them back out. offset, pullNum, autoCommit and
 * consumeModeInt share their names and types with the fields of PullMessageReq.
 */
package com.pelbevia.client.consumer.common;

import com.pelbevia.client.message.MessageOffset;

import java.util.List;

/**
 * Pull parameters as assembled by the consumer side; MessageUtils turns them into a PullMessageReq.
 * suspendTimeout is in seconds.
 */
public class PullMessageRequest {
    private String clientId;
    private String consumerId;
    private String topic;
    private String groupName;
    private String domain;
    private String brokerName;
    /**
     * Stored as given with no bound; TLQPullConsumerImpl's pull methods run the caller's count
     * through Validators.checkPullMaxNums themselves.
     */
    private int pullNum;
    private int recvBufSize;
    private int consumeFlag;
    private int queid;
    /**
     * In PullMessageReq the consume-queue value of this type also names the pull mode (-1, -2,
     * -3), so there a negative value is a mode rather than a position.
     */
    private MessageOffset offset;
    private boolean autoCommit;
    private int consumeModeInt;
    /**
     * Null and an empty list are different values here; TLQPullConsumerImpl.getTagFilter reports
     * an empty list for a subscription that takes every message.
     */
    private List<String> tagFilter;
    /**
     * Applied by the client to the pulled messages; not sent (the request has no field for it).
     */
    private SqlFilter sqlFilter;
    /**
     * An int here, while PullMessageReq keeps its broker-side suspend time as a long.
     */
    private int suspendTimeout;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public int getPullNum() {
        return pullNum;
    }

    public void setPullNum(int pullNum) {
        this.pullNum = pullNum;
    }

    public void setRecvBufSize(int recvBufSize) {
        this.recvBufSize = recvBufSize;
    }

    public void setConsumeFlag(int consumeFlag) {
        this.consumeFlag = consumeFlag;
    }

    public void setQueid(int queid) {
        this.queid = queid;
    }

    public MessageOffset getOffset() {
        return offset;
    }

    public void setOffset(MessageOffset offset) {
        this.offset = offset;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public int getConsumeModeInt() {
        return consumeModeInt;
    }

    public void setConsumeModeInt(int consumeModeInt) {
        this.consumeModeInt = consumeModeInt;
    }

    public List<String> getTagFilter() {
        return tagFilter;
    }

    public void setTagFilter(List<String> tagFilter) {
        this.tagFilter = tagFilter;
    }

    public SqlFilter getSqlFilter() {
        return sqlFilter;
    }

    public void setSqlFilter(SqlFilter sqlFilter) {
        this.sqlFilter = sqlFilter;
    }

    public int getSuspendTimeout() {
        return suspendTimeout;
    }

    public void setSuspendTimeout(int suspendTimeout) {
        this.suspendTimeout = suspendTimeout;
    }
}
