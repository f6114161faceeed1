package com.pelbevia.client.common;

import com.pelbevia.client.producer.TopicBrokerInfo;

/**
 * Names the broker a pull goes to: one of the TopicBrokerInfo entries returned by fetchSubscribeMessageQueues.
 */
public class BrokerSelector {
    /**
     * The entry is kept as given and is not checked for null.
     */
    private TopicBrokerInfo topicBrokerInfo;

    public BrokerSelector(TopicBrokerInfo topicBrokerInfo) {
        this.topicBrokerInfo = topicBrokerInfo;
    }

    public TopicBrokerInfo getTopicBrokerInfo() {
        return topicBrokerInfo;
    }

    @Override
    public String toString() {
        return "BrokerSelector{" +
                "topicBrokerInfo=" + topicBrokerInfo +
                '}';
    }
}
