/*
 * Mutable bean that carries the parameters of a route lookup. The static factory fills every field
 * in one call for the producer side. putGet tells the lookup which side is asking, and the single
 * id field holds either a producer id or a consumer id depending on that side.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.common.ModeType;

/**
 * What a route lookup is for: domain, topic and cluster, whether it is for sending (putGet 0) or
 * consuming (putGet 1), and which producer or consumer asks.
 */
public class TopicMapping {
    private String domain;
    private ModeType modeType;
    private String topic;
    /**
     * Plain int with no range check. A TopicMapping whose setter is never called keeps the default
     * 0, which per the class comment means the send side.
     */
    private int putGet;
    private String producerIdOrConsumerId;
    private String groupName;
    private String clusterName;

    /**
     * Nothing here checks putGet, so a send lookup only works if the caller passes 0. producerId
     * goes into the shared id field and producerGroupName into groupName.
     */
    public static TopicMapping getProducerTopicMapping(String domain, ModeType modeType, String topic, int putGet,
                                                       String producerId, String producerGroupName, String clusterName) {
        TopicMapping topicMapping = new TopicMapping();
        topicMapping.setDomain(domain);
        topicMapping.setModeType(modeType);
        topicMapping.setTopic(topic);
        topicMapping.setPutGet(putGet);
        topicMapping.setProducerIdOrConsumerId(producerId);
        topicMapping.setGroupName(producerGroupName);
        topicMapping.setClusterName(clusterName);
        return topicMapping;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getPutGet() {
        return putGet;
    }

    public void setPutGet(int putGet) {
        this.putGet = putGet;
    }

    public String getProducerIdOrConsumerId() {
        return producerIdOrConsumerId;
    }

    public void setProducerIdOrConsumerId(String producerIdOrConsumerId) {
        this.producerIdOrConsumerId = producerIdOrConsumerId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }
}
