package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.ITLQPushConsumer;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.consumer.rebalance.AllocateShareAll;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.utils.MessageIdUtils;

/**
 * Push consumer: holds the settings (it is the ClientConfig of its client instance) and hands
 * every call to its {@link TLQPushConsumerImpl}.
 * <pre>
 *     TLQPushConsumer consumer = new TLQPushConsumer("group");
 *     consumer.setNamesrvAddr("tcp://127.0.0.1:9888");
 *     consumer.subscribe("topic");
 *     consumer.registerMessageListener(msgs -&gt; ConsumeStatus.CONSUME_SUCCESS);
 *     consumer.start();
 *     ...
 *     consumer.shutdown();
 * </pre>
 * The consumer pulls (cmd 2034) from every broker queue of the subscribed topics allocated to it and
 * calls the listener on consumeThreadNums threads. With auto ack (default) the messages the
 * listener consumed are acknowledged (cmd 2036); after setClientAcknowledge() the caller
 * acknowledges them with acknowledge(Message). Messages the listener did not consume are given to it
 * again a second later, at most maxReconsumeTimes times (16 when not set), then given up and
 * acknowledged.
 */
public class TLQPushConsumer extends ClientConfig implements ITLQPushConsumer {

    /**
     * 1000 * 10 = 10,000 ms, that is 10 seconds.
     */
    private static final long DEFAULT_PULL_TIMEOUT_MS = 1000 * 10;

    private String consumerGroup;
    private final String consumerId;
    /**
     * Volatile so a change made after start() is visible to the consumer's other threads without
     * locking.
     */
    private volatile boolean autoAck = true;
    private volatile ConsumeModel consumeModel = ConsumeModel.CLUSTERING;
    private volatile PullType pullType = PullType.PullContinue;
    private volatile AllocateMessageQueueStrategy allocateStrategy = new AllocateShareAll();
    /**
     * Messages asked for in one pull (1 to 2000).
     */
    private int pullBatchSize = 32;
    /**
     * Messages given to the listener in one call.
     */
    private int consumeMessageBatchMaxSize = 1;
    private int consumeThreadNums = 20;
    private long pullTimeoutMs = DEFAULT_PULL_TIMEOUT_MS;

    /**
     * Transient: Java serialization of the config leaves the impl out.
     */
    protected final transient TLQPushConsumerImpl defaultMQPushConsumerImpl;

    public TLQPushConsumer(final String consumerGroup) {
        this.consumerGroup = consumerGroup;
        // A fresh random 16-character id each time a consumer is built, so two consumers of one
        // group differ, and a restarted one gets a new id.
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        // The impl is built last, so consumerGroup and consumerId are already set when it receives
        // this; it and this config are one pair for the consumer's lifetime.
        this.defaultMQPushConsumerImpl = new TLQPushConsumerImpl(this);
    }

    @Override
    public void start() throws TLQClientException {
        this.defaultMQPushConsumerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultMQPushConsumerImpl.shutdown();
    }

    @Override
    public void registerMessageListener(MessageListener messageListener) {
        this.defaultMQPushConsumerImpl.registerMessageListener(messageListener);
    }

    @Override
    public void subscribe(String topic) throws TLQClientException {
        this.defaultMQPushConsumerImpl.subscribe(topic);
    }

    @Override
    public void unsubscribe(String topic) {
        this.defaultMQPushConsumerImpl.unsubscribe(topic);
    }

    @Override
    public void suspend() {
        this.defaultMQPushConsumerImpl.suspend();
    }

    @Override
    public void resume() {
        this.defaultMQPushConsumerImpl.resume();
    }

    @Override
    public void acknowledge(Message message) throws TLQClientException {
        this.defaultMQPushConsumerImpl.acknowledge(message);
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    /**
     * Consumed messages are no longer acknowledged by the consumer; call acknowledge(Message).
     */
    public void setClientAcknowledge() {
        // One-way switch: auto ack stays on unless this is called.
        this.autoAck = false;
    }

    public ConsumeModel getConsumeModel() {
        return consumeModel;
    }

    /**
     * Broadcasting: every consumer of the group gets every message, pulling from its own offsets
     * (PullOffset).
     */
    public void setBroadcastEnabled() {
        this.consumeModel = ConsumeModel.BROADCASTING;
        // The pull type changes with the model: broadcasting pulls from per-consumer offsets.
        // Neither field can be set back to clustering or PullContinue from this class.
        this.pullType = PullType.PullOffset;
    }

    public PullType getPullType() {
        return pullType;
    }

    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return allocateStrategy;
    }

    public int getPullBatchSize() {
        return pullBatchSize;
    }

    public int getConsumeMessageBatchMaxSize() {
        return consumeMessageBatchMaxSize;
    }

    public int getConsumeThreadNums() {
        return consumeThreadNums;
    }

    public long getPullTimeoutMs() {
        return pullTimeoutMs;
    }
}
