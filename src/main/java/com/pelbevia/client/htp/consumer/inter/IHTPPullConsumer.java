package com.pelbevia.client.htp.consumer.inter;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.message.Message;

/**
 * HTP pull consumer: subscribe to topics, pull messages (one, many, with a broker-side wait,
 * asynchronously, or from a chosen broker and offset) and acknowledge them.
 */
public interface IHTPPullConsumer {

    void start() throws HTPException;

    void shutdown();

    /**
     * @param awaitTime ms to wait for running asynchronous pulls before closing
     */
    void shutdown(long awaitTime);

    void subscribe(String topicName) throws HTPException;

    void unsubscribe(String topic);

    /**
     * One message, or null when none is available.
     */
    Message pull() throws HTPException;

    /**
     * maxNums caps how many messages one result may carry.
     */
    PullResult pull(int maxNums) throws HTPException;

    /**
     * @param suspendTimeout ms the broker may hold the pull while no message is available
     */
    PullResult pull(int maxNums, long suspendTimeout) throws HTPException;

    /**
     * Callback variants return at once. shutdown(long) gives pulls that are still running time to
     * finish before closing.
     */
    void pull(PullCallback pullCallback) throws HTPException;

    void pull(int maxNums, PullCallback pullCallback) throws HTPException;

    /**
     * Combines the message cap and broker-side wait of pull(int, long) with callback delivery.
     */
    void pull(int maxNums, long suspendTimeout, PullCallback pullCallback) throws HTPException;

    /**
     * The caller names both the broker and the start offset, so it is up to the caller to track
     * the next offset on every call.
     */
    PullResult pullMessage(BrokerSelector brokerInfo, long consumerOffset, int maxNums) throws HTPException;

    PullResult pullMessage(BrokerSelector brokerInfo, long consumerOffset, int maxNums, long timeout) throws HTPException;

    void pullMessage(BrokerSelector brokerInfo, long consumerOffset, int maxNums, PullCallback pullCallback) throws HTPException;

    void pullMessage(BrokerSelector brokerInfo, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws HTPException;

    /**
     * Acknowledges every message of a pull result (client acknowledge mode).
     */
    void acknowledge(PullResult pullResult) throws HTPException;

    /**
     * Acknowledges one pulled message (client acknowledge mode).
     */
    void acknowledge(Message message) throws HTPException;
}
