package com.pelbevia.client.consumer.store;

import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;

/**
 * Next offset to pull, per broker queue, as the consumer knows it.
 */
public interface OffsetStore {

    /**
     * The stored offset of the queue, or null when none is known yet.
     */
    MessageOffset readOffset(TopicBrokerInfo topicBrokerInfo);

    /**
     * Stores the offset of the queue. With increaseOnly, a consume-queue offset lower than the one
     * stored is ignored (results of concurrent pulls may arrive out of order).
     */
    void updateOffset(TopicBrokerInfo topicBrokerInfo, MessageOffset offset, boolean increaseOnly);
}
