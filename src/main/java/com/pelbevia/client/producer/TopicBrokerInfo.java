package com.pelbevia.client.producer;

import java.util.Objects;

/**
 * One broker serving a topic of a domain, as read from the name server's route, plus the
 * client-side busy state used to back off from a broker that answered "resource busy".
 */
public class TopicBrokerInfo {
    /**
     * Only domain, topicName, queueName, brokerName, ip and port take part in equals and hashCode.
     * Cluster, state, limit and busy state do not, so a refreshed entry that changes only its
     * state compares equal.
     */
    private String domain;
    private String topicName;
    private String queueName;
    private String brokerName;
    private String cluster;
    private String ip;
    private int port;
    private boolean autoCreateTopic;
    /**
     * Broker status from the route; 1 = online.
     */
    private int state;
    /**
     * Largest message the broker accepts, in bytes.
     */
    private int msgLimitSize;
    /**
     * 0 means not busy. setBrokerBusy and clearBusyState write this field together with
     * nextRequestTime.
     */
    private volatile int brokerBusy;
    /**
     * Earliest time (ms) to send to this broker again while it is busy; -1 = no back-off.
     */
    private volatile long nextRequestTime = -1L;

    /**
     * Usable when the broker is online and has an address.
     */
    public boolean ok() {
        // An empty ip fails this check as well as a null one, so an entry without an address is
        // never ok.
        return state == 1 && ip != null && !ip.isEmpty();
    }

    /**
     * Identifies the broker for the fault strategy: name plus address.
     */
    public String getBrokerUniqueId() {
        // Name plus address keeps apart brokers that share a name but differ in host or port. A
        // null ip shows as "null" in the id.
        return brokerName + "@" + ip + ":" + port;
    }

    /**
     * Records the busy count; the broker is then avoided for count seconds.
     */
    public void setBrokerBusy(int brokerBusy) {
        this.brokerBusy = brokerBusy;
        // Example: brokerBusy 3 at time T gives T + 3000. A count of 0 or below resets the
        // back-off to -1. The 1000L makes the product a long, so large counts do not overflow int.
        this.nextRequestTime = brokerBusy > 0 ? System.currentTimeMillis() + 1000L * brokerBusy : -1L;
    }

    public void clearBusyState() {
        // Returns to the state of a fresh instance: count 0 and no back-off.
        this.brokerBusy = 0;
        this.nextRequestTime = -1L;
    }

    public int getBrokerBusy() {
        return brokerBusy;
    }

    public long getNextRequestTime() {
        return nextRequestTime;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getQueueName() {
        return queueName;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isAutoCreateTopic() {
        return autoCreateTopic;
    }

    public void setAutoCreateTopic(boolean autoCreateTopic) {
        this.autoCreateTopic = autoCreateTopic;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMsgLimitSize() {
        return msgLimitSize;
    }

    public void setMsgLimitSize(int msgLimitSize) {
        this.msgLimitSize = msgLimitSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopicBrokerInfo that = (TopicBrokerInfo) o;
        return port == that.port
                && Objects.equals(domain, that.domain)
                && Objects.equals(topicName, that.topicName)
                && Objects.equals(queueName, that.queueName)
                && Objects.equals(brokerName, that.brokerName)
                && Objects.equals(ip, that.ip);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; change both together.
        return Objects.hash(domain, topicName, queueName, brokerName, ip, port);
    }

    @Override
    public String toString() {
        return "TopicBrokerInfo{" +
                "domain='" + domain + '\'' +
                ", topicName='" + topicName + '\'' +
                ", brokerName='" + brokerName + '\'' +
                ", cluster='" + cluster + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", state=" + state +
                '}';
    }
}
