/*
 * Callback that runs one pull task for a topic broker.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.producer.TopicBrokerInfo;

public interface PullTaskCallback {
    void doPullTask(final TopicBrokerInfo topicBrokerInfo, final PullTaskContext context);
}
