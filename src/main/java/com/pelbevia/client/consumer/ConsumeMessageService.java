/*
 * Contract for a service that accepts pulled message batches for consumption and can be shut down
 * with a wait limit in milliseconds.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.List;

/**
 * 消息处理类
 */
public interface ConsumeMessageService {

    void shutdown(long awaitTerminateMillis);

    /**
     * Takes one pull's messages together with their process queue, broker, pull result and client
     * instance.
     */
    void submitConsumeRequest(
            final List<MessageExt> msgs,
            final ProcessQueue processQueue,
            final TopicBrokerInfo brokerInfo,
            final boolean dispatchToConsume,
            final PullResult pullResult, TLQClientInstance clientInstance);

}
