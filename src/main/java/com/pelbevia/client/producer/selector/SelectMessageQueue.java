package com.pelbevia.client.producer.selector;

import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;

/**
 * Strategy choosing the broker of a topic that the next message goes to.
 */
public interface SelectMessageQueue {

    /**
     * @param tpInfo         route of the topic, with at least one broker
     * @param faultStrategy  fault state of the brokers (isolated brokers are skipped while others remain)
     * @param lastBrokerName broker of the previous, failed attempt; null on a first attempt
     * @param clientId       client id of the sender
     * @return the chosen broker
     */
    TopicBrokerInfo selectOneMessageQueue(TopicPublishInfo tpInfo, TLQFaultStrategy faultStrategy,
                                          String lastBrokerName, String clientId);
}
