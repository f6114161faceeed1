package com.pelbevia.client.consumer.common;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.consumer.rebalance.AllocateAveragely;
import com.pelbevia.client.consumer.rebalance.AllocateCircle;
import com.pelbevia.client.consumer.rebalance.AllocateConsistentHash;
import com.pelbevia.client.consumer.rebalance.AllocateShareAll;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.trace.hook.ConsumeMessageContext;
import com.pelbevia.client.utils.Validators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Consumer settings, and the queue, ack and hook steps shared by the consumers.
 */
public final class ConsumerCommon {

    /**
     * Set when the consumer is broadcasting (every consumer of the group gets every message).
     */
    public static final int CONSUME_MODE_BROADCASTING = 1;
    /**
     * Set when the client gives the offset of each pull (PullType.PullOffset) instead of the broker
     * continuing from the group's offset.
     */
    public static final int CONSUME_MODE_PULL_OFFSET = 2;
    /**
     * Set when the allocation strategy gives each queue to one consumer only (EXCLUSIVE_*).
     */
    public static final int CONSUME_MODE_EXCLUSIVE = 4;

    /**
     * The order broker queues are allocated and tried in: by topic, queue, broker name and address.
     */
    public static final Comparator<TopicBrokerInfo> QUEUE_ORDER = Comparator.comparing(ConsumerCommon::queueKey);

    /**
     * The consume mode number sent in a pull request: 0 for a clustering consumer that shares the
     * queues and continues from the group's offset, plus the CONSUME_MODE_* flags above.
     */
    public static int getConsumeModelInt(ConsumeModel consumeModel, PullType pullType,
                                         AllocateMessageQueueStrategy allocateStrategy) {
        // Flags combine by OR. A broadcasting consumer with PullOffset and EXCLUSIVE_HASH gives
        // 1|2|4 = 7; a clustering consumer with broker offsets and SHARE_ALL gives 0.
        int mode = 0;
        if (ConsumeModel.BROADCASTING.equals(consumeModel)) {
            mode |= CONSUME_MODE_BROADCASTING;
        }
        if (PullType.PullOffset.equals(pullType)) {
            mode |= CONSUME_MODE_PULL_OFFSET;
        }
        // Exclusivity is read from the strategy name. The prefix test is case-sensitive, so a
        // strategy whose name does not start with "EXCLUSIVE" counts as shared.
        if (allocateStrategy != null && allocateStrategy.getName() != null
                && allocateStrategy.getName().startsWith("EXCLUSIVE")) {
            mode |= CONSUME_MODE_EXCLUSIVE;
        }
        return mode;
    }

    /**
     * A new strategy object for the given strategy; null gives the default SHARE_ALL.
     */
    public static AllocateMessageQueueStrategy getAllocateStrategy(RebalanceStrategy rebalanceStrategy) {
        // Every call returns a new object, so consumers never share one strategy instance.
        if (rebalanceStrategy == null) {
            return new AllocateShareAll();
        }
        switch (rebalanceStrategy) {
            case SHARE_HASH:
                return new AllocateConsistentHash(false);
            case EXCLUSIVE_HASH:
                return new AllocateConsistentHash(true);
            case SHARE_AVERAGELY:
                return new AllocateAveragely(false);
            case EXCLUSIVE_AVERAGELY:
                return new AllocateAveragely(true);
            case SHARE_CIRCLE:
                return new AllocateCircle(false);
            case EXCLUSIVE_CIRCLE:
                return new AllocateCircle(true);
            case SHARE_ALL:
            // Constants without a case of their own also fall back to SHARE_ALL.
            default:
                return new AllocateShareAll();
        }
    }

    /**
     * The topic of a broker queue: its topic name, else its queue name.
     */
    public static String topicOf(TopicBrokerInfo tb) {
        // The topic name wins when Validators.isEmpty says it is set; otherwise the queue name is
        // used.
        return Validators.isEmpty(tb.getTopicName()) ? tb.getQueueName() : tb.getTopicName();
    }

    /**
     * The namespace of a broker queue, else the consumer's own.
     */
    public static String domainOf(TLQConsumerInner inner, TopicBrokerInfo tb) {
        // The queue's domain wins when set; the consumer's domain is used only when
        // Validators.isEmpty says it is missing.
        return Validators.isEmpty(tb.getDomain()) ? inner.getDomain() : tb.getDomain();
    }

    /**
     * A hook context for the messages taken from the queue at the broker address.
     */
    public static ConsumeMessageContext newConsumeMessageContext(TLQConsumerInner inner, TopicBrokerInfo tb,
                                                                 List<MessageExt> messages, String brokerAddr) {
        ConsumeMessageContext context = new ConsumeMessageContext();
        context.setConsumerGroup(inner.getConsumerGroupName());
        context.setDomain(domainOf(inner, tb));
        context.setTopic(topicOf(tb));
        context.setMsgList(messages);
        context.setBrokerAddr(brokerAddr);
        return context;
    }

    /**
     * A hook context for the found messages of the result; null without hooks or messages.
     */
    private static ConsumeMessageContext newConsumeMessageContext(TLQConsumerInner inner, TopicBrokerInfo tb,
                                                                  PullResult pullResult, TLQClientInstance factory) {
        // Null means no hook runs at all: a context is built only with hooks, status FOUND, and a
        // non-empty message list.
        if (!inner.hasHook() || pullResult == null || pullResult.getPullStatus() != PullStatus.FOUND
                || pullResult.getMsgFoundList() == null || pullResult.getMsgFoundList().isEmpty()) {
            return null;
        }
        return newConsumeMessageContext(inner, tb, pullResult.getMsgFoundList(), factory.getAddr(tb));
    }

    /**
     * Runs the before and after hooks for found messages that a synchronous pull returns.
     */
    public static void traceHandedOver(TLQConsumerInner inner, TopicBrokerInfo tb, PullResult pullResult,
                                       TLQClientInstance factory) {
        // A synchronous pull has already returned its messages, so the before and after hooks run
        // back to back and success is always true.
        ConsumeMessageContext context = newConsumeMessageContext(inner, tb, pullResult, factory);
        if (context != null) {
            inner.executeHookBefore(context);
            context.setSuccess(true);
            inner.executeHookAfter(context);
        }
    }

    /**
     * Hands the result of an async pull to the callback, between the before and after hooks when
     * messages were found; success is that the callback did not throw.
     */
    public static void handOver(TLQConsumerInner inner, TopicBrokerInfo tb, PullResult pullResult,
                                TLQClientInstance factory, PullCallback pullCallback) {
        // Without a context the callback is called directly and its exceptions pass through
        // unchanged.
        ConsumeMessageContext context = newConsumeMessageContext(inner, tb, pullResult, factory);
        if (context == null) {
            pullCallback.onSuccess(pullResult);
            return;
        }
        // If the before hook throws, the callback is never called.
        inner.executeHookBefore(context);
        boolean success = false;
        try {
            pullCallback.onSuccess(pullResult);
            success = true;
        } finally {
            context.setSuccess(success);
            inner.executeHookAfter(context);
        }
    }

    /**
     * Sends the ack (cmd 2036) of the messages; with a context, it gets the ack's request id and goes
     * to the ack hooks.
     */
    public static void submitAck(TLQConsumerInner inner, TLQClientInstance factory, TopicBrokerInfo tb,
                                 List<MessageExt> messages, ConsumeMessageContext context, long timeoutMillis)
            throws RemotingException, TLQBrokerException, InterruptedException {
        // An empty list sends no request and runs no ack hook; a null list throws
        // NullPointerException here.
        if (messages.isEmpty()) {
            return;
        }
        List<MessageOffset> offsets = new ArrayList<>();
        for (MessageExt messageExt : messages) {
            offsets.add(messageExt.getOffset());
        }
        // The ack gets its fields from the queue and the consumer, not from PullResult.buildAck,
        // so topic and domain follow topicOf and domainOf.
        factory.getMQClientAPIImpl().submitConsumerAck(factory.getAddr(tb), new ConsumerAck(topicOf(tb),
                domainOf(inner, tb), inner.getConsumerGroupName(), inner.getClientId(), offsets), context, timeoutMillis);
        // The ack hook runs only after submitConsumerAck returns; if the send throws, the hook is
        // skipped.
        if (context != null) {
            inner.executeHookAck(context);
        }
    }

    private static String queueKey(TopicBrokerInfo tb) {
        return tb.getTopicName() + "/" + tb.getQueueName() + "/" + tb.getBrokerName() + "/" + tb.getIp() + ":" + tb.getPort();
    }
}
