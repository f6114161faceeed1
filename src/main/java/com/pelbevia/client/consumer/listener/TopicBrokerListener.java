package com.pelbevia.client.consumer.listener;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.Set;

/**
 * Told by a pull consumer which broker queues a subscribed topic has: once when the queues first
 * become known (at start, or at registration when they are already known), and again whenever a
 * route refresh finds a different set.
 */
public interface TopicBrokerListener {

    /**
     * @param topic            the subscribed topic
     * @param topicBrokerInfos the broker queues of the topic now known (a copy)
     */
    void onTopicBrokerChanged(String topic, Set<TopicBrokerInfo> topicBrokerInfos);
}
