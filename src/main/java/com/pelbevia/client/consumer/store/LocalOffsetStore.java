/*
 * Holds the next offset of each broker queue in a concurrent map, for pull threads that read and
 * update at once; nothing survives the consumer object.
 */
package com.pelbevia.client.consumer.store;

import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Offsets kept in memory by the consumer itself (PullFromWhere.LocalOffset); they last as long as
 * the consumer object.
 */
public class LocalOffsetStore implements OffsetStore {
    private final ConcurrentMap<TopicBrokerInfo, MessageOffset> offsetTable = new ConcurrentHashMap<>();

    @Override
    public MessageOffset readOffset(TopicBrokerInfo topicBrokerInfo) {
        return topicBrokerInfo == null ? null : offsetTable.get(topicBrokerInfo);
    }

    @Override
    public void updateOffset(TopicBrokerInfo topicBrokerInfo, MessageOffset offset, boolean increaseOnly) {
        // Null keys and values are ignored because ConcurrentHashMap throws on them.
        if (topicBrokerInfo == null || offset == null) {
            return;
        }
        if (increaseOnly) {
            // merge picks atomically per key; stored 100 with new 90 keeps 100, new 100 or 120
            // replaces it, and a first offset is stored as is.
            offsetTable.merge(topicBrokerInfo, offset,
                    (old, now) -> now.getConsumequeueOffset() >= old.getConsumequeueOffset() ? now : old);
        } else {
            offsetTable.put(topicBrokerInfo, offset);
        }
    }
}
