package com.pelbevia.client.request.inner;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.Set;

/**
 * The producer side of request/reply as TLQClientAPIImpl uses it.
 */
public interface RequestProducer {
    String getProducerId();

    /**
     * Picks the broker to send to from the requested service names.
     */
    TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(Set<String> svcnames);
}
