package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.config.XmlUtils;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.ConsumeMessageService;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.consumer.service.ConsumeMessageConcurrentlyService;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.consumer.store.LocalOffsetStore;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.trace.AsyncTraceDispatcher;
import com.pelbevia.client.trace.hook.ConsumeMessageContext;
import com.pelbevia.client.trace.hook.ConsumeMessageHook;
import com.pelbevia.client.trace.hook.ConsumeMessageTraceHookImpl;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Works for TLQPushConsumer (which holds the settings, being the ClientConfig).
 * <ul>
 *     <li>start: the group registered in the client instance of the consumer's client id, the
 *     routes of the subscribed topics looked up (cmd 1) and the broker queues allocated with the
 *     consumer's AllocateMessageQueueStrategy, one ProcessQueue each; the instance then repeats the
 *     heartbeat and refreshes the routes, and every refresh reallocates the queues.</li>
 *     <li>pull loop, per allocated queue: an asynchronous pull (cmd 2034, through PullAPIWrapper,
 *     the consumer registered with the broker by a heartbeat first); found messages go to the
 *     ConsumeMessageService and the next pull follows at once, an empty pull is followed after
 *     PULL_DELAY_WHEN_NO_MSG ms, a failed one after pullTimeDelayMillsWhenException ms. The loop of a
 *     queue ends when the queue is dropped (rebalance, unsubscribe, shutdown). While suspended, or
 *     while more than MAX_PENDING_MESSAGES pulled messages wait for the listener, no pull is
 *     sent.</li>
 *     <li>pulls never ask the broker to commit: consumed messages are acknowledged (cmd 2036) by
 *     the consumer (auto ack) or by the caller (acknowledge).</li>
 *     <li>offset sent: -1 for PullContinue (the broker continues from the group's offset), -2
 *     PullLatest, -3 PullEndContinue; for PullOffset (broadcasting) the next offset kept in the
 *     OffsetStore, 0 at first.</li>
 * </ul>
 */
public class TLQPushConsumerImpl implements TLQConsumerPullInner {
    private static final Logger log = LoggerFactory.getLogger(TLQPushConsumerImpl.class);

    /**
     * Consumer side of a topic route (0 is the producer side).
     */
    private static final int PUT_GET_CONSUMER = 1;
    private static final int DEFAULT_RECV_BUF_SIZE = 1024 * 1024;
    private static final long PULL_DELAY_WHEN_NO_MSG = 100L;
    private static final long PULL_DELAY_WHEN_SUSPENDED = 1000L;
    private static final long PULL_DELAY_WHEN_FLOW_CONTROL = 50L;
    private static final int MAX_PENDING_MESSAGES = 1000;
    private static final long CONSUME_SHUTDOWN_AWAIT_MS = 5000L;

    private final TLQPushConsumer consumer;
    /**
     * These fields are volatile because pull, consume and callback threads read them without the
     * lock.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    private volatile boolean suspended = false;
    private volatile MessageListener messageListener;
    private volatile TLQClientInstance mQClientFactory;
    private volatile PullAPIWrapper pullAPIWrapper;
    private volatile ConsumeMessageService consumeMessageService;
    private volatile ScheduledExecutorService pullScheduledExecutor;
    /**
     * Set by enableTrace at start when the name server turns message trace on; null otherwise.
     */
    private volatile AsyncTraceDispatcher traceDispatcher;
    /**
     * Consume threads iterate the hooks while shutdown may remove trace hooks.
     */
    private final CopyOnWriteArrayList<ConsumeMessageHook> consumeMessageHookList = new CopyOnWriteArrayList<>();

    private final ConcurrentMap<String, SubscriptionData> subscriptionInner = new ConcurrentHashMap<>();
    private final List<String> tagFilter = new CopyOnWriteArrayList<>();
    /**
     * topic -> all broker queues of the topic, from the latest route lookup
     */
    private final ConcurrentMap<String, Set<TopicBrokerInfo>> topicSubscribeInfoTable = new ConcurrentHashMap<>();
    /**
     * broker queues allocated to this consumer
     */
    private final ConcurrentMap<TopicBrokerInfo, ProcessQueue> processQueueTable = new ConcurrentHashMap<>();
    /**
     * msgidOffset of a message pulled in client acknowledge mode -> queue it came from
     */
    private final ConcurrentMap<String, TopicBrokerInfo> unackedMessages = new ConcurrentHashMap<>();
    /**
     * pulled messages handed to the consume service and not yet done with
     */
    private final AtomicInteger pendingMessages = new AtomicInteger(0);
    private final OffsetStore offsetStore = new LocalOffsetStore();
    private volatile ModeType modeType = ModeType.TOPIC;

    public TLQPushConsumerImpl(TLQPushConsumer consumer) {
        this.consumer = consumer;
    }

    public synchronized void start() throws TLQClientException {
        switch (this.serviceState) {
            case CREATE_JUST:
                if (this.messageListener == null) {
                    throw new TLQClientException("The message listener is null, register it before start", null);
                }
                log.info("the push consumer [{}] start beginning.", getConsumerId());
                // The state leaves CREATE_JUST before any check, so a start that throws from here
                // on leaves START_FAILED and a second start() ends in the default branch. Only the
                // duplicate-group case below sets CREATE_JUST again, so start may be called once
                // more.
                this.serviceState = ServiceState.START_FAILED;
                // Values from the config file replace the settings before any of them is
                // validated.
                if (!Validators.isEmpty(consumer.getConfigPath())) {
                    consumer.resetClientConfig(XmlUtils.readConfigXMLToDir(consumer));
                }
                if (Validators.isEmpty(consumer.getNamesrvAddr())) {
                    throw new TLQClientException("NamesrvAddr cannot be empty!", null);
                }
                Validators.checkConsumerPullMode(this);
                Validators.checkGroup(getConsumerGroupName());
                Validators.checkConsumerId(getConsumerId());
                this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(consumer);
                Validators.checkClientId(mQClientFactory.getClientId());
                this.pullAPIWrapper = new PullAPIWrapper(mQClientFactory, getConsumerGroupName());
                if (!mQClientFactory.registerConsumer(getConsumerGroupName(), this)) {
                    this.serviceState = ServiceState.CREATE_JUST;
                    throw new TLQClientException("The push consumer group [" + getConsumerGroupName()
                            + "] has been created before, specify another name please.", null);
                }
                mQClientFactory.start();
                // The key set is a live view, so later subscriptions show in the relation too.
                mQClientFactory.setConsumerRelationTable(getConsumerId(), new ConsumerRelationInfo(
                        subscriptionInner.keySet(), getDomain(), mQClientFactory.getClientId(), getConsumerGroupName()));
                this.consumeMessageService = new ConsumeMessageConcurrentlyService(this, this.messageListener);
                final AtomicInteger threadIndex = new AtomicInteger(0);
                // At least one pull thread, even when the callback thread setting is 0 or
                // negative. The threads are daemons, so they never keep the JVM alive.
                this.pullScheduledExecutor = Executors.newScheduledThreadPool(Math.max(1, consumer.getClientCallbackExecutorThreads()), r -> {
                    Thread t = new Thread(r, "TLQPushConsumerPull_" + getConsumerId() + "_" + threadIndex.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
                // Consume traces are recorded by the hooks enableTrace registers (when the
                // name server turns them on); the hooks run in ConsumeMessageConcurrentlyService and
                // ackMessages.
                this.traceDispatcher = enableTrace(mQClientFactory, consumer.getConnectTimeoutMills());
                this.serviceState = ServiceState.RUNNING;
                log.info("the push consumer [{}] start OK", getConsumerId());
                break;
            default:
                throw new TLQClientException("The push consumer service state not OK, maybe started once, " + this.serviceState, null);
        }
        // This is reached only after a successful start, since every other path throws. With the
        // state RUNNING, the rebalance starts the pull loops.
        refreshTopicSubscribeInfo();
        mQClientFactory.startWorkScheduledTask();
    }

    /**
     * Stops the pull loops, lets the consume threads finish (up to CONSUME_SHUTDOWN_AWAIT_MS), removes
     * the consumer from its brokers (cmd 2002) and from the client instance, and stops the instance.
     */
    public synchronized void shutdown() {
        switch (this.serviceState) {
            case CREATE_JUST:
            case SHUTDOWN_ALREADY:
                break;
            default:
                // The state changes first, so pull callbacks still in flight see a non-RUNNING
                // state in pullLater and do not schedule another pull.
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                // Queues are marked dropped before the table is cleared. A pull answered after
                // this point finds its ProcessQueue dropped and submits nothing.
                for (ProcessQueue pq : processQueueTable.values()) {
                    pq.setDropped(true);
                }
                processQueueTable.clear();
                if (pullScheduledExecutor != null) {
                    // Delayed pulls are discarded. Later schedule calls are rejected and caught in
                    // pullLater.
                    pullScheduledExecutor.shutdownNow();
                }
                if (consumeMessageService != null) {
                    // The consume threads finish before the client instance is unregistered and
                    // shut down, because their acks are sent through that instance.
                    consumeMessageService.shutdown(CONSUME_SHUTDOWN_AWAIT_MS);
                }
                if (mQClientFactory != null) {
                    mQClientFactory.unRegisterConsumerAllBroker(this);
                    mQClientFactory.unregisterConsumer(getConsumerGroupName());
                    mQClientFactory.shutdown();
                }
                if (traceDispatcher != null) {
                    final AsyncTraceDispatcher dispatcher = traceDispatcher;
                    // Only the trace hooks bound to this dispatcher are removed. Hooks added by
                    // others stay.
                    consumeMessageHookList.removeIf(hook -> hook instanceof ConsumeMessageTraceHookImpl
                            && ((ConsumeMessageTraceHookImpl) hook).getTraceDispatcher() == dispatcher);
                    dispatcher.shutdown();
                    traceDispatcher = null;
                }
                log.info("the push consumer [{}] shutdown OK", getConsumerId());
                break;
        }
    }

    public void registerMessageListener(MessageListener messageListener) {
        // This check is not under the start lock; it only rejects registration once the state has
        // left CREATE_JUST.
        if (this.serviceState != ServiceState.CREATE_JUST) {
            throw new TLQClientException("The message listener must be registered before start", null);
        }
        this.messageListener = messageListener;
    }

    /**
     * Adds a topic to the subscription (tag "*"); when running, its queues are looked up and pulled
     * at once.
     */
    public void subscribe(String topic) throws TLQClientException {
        Validators.checkTopic(topic);
        // Subscribing again to the same topic replaces its subscription data.
        subscriptionInner.put(topic, FilterAPI.buildSubscriptionData(topic, false));
        if (serviceState == ServiceState.RUNNING) {
            refreshTopicSubscribeInfo();
        }
    }

    /**
     * Removes the topic; its queues are dropped, so their pull loops end.
     */
    public void unsubscribe(String topic) {
        if (topic == null) {
            return;
        }
        subscriptionInner.remove(topic);
        topicSubscribeInfoTable.remove(topic);
        doRebalance();
    }

    /**
     * No more pulls are sent until resume(); messages already pulled are still consumed.
     */
    public void suspend() {
        this.suspended = true;
        log.info("the push consumer [{}] suspended", getConsumerId());
    }

    public void resume() {
        this.suspended = false;
        log.info("the push consumer [{}] resumed", getConsumerId());
    }

    /**
     * Acknowledges one consumed message (client acknowledge mode; with auto ack it does nothing).
     */
    public void acknowledge(Message message) throws TLQClientException {
        if (message == null) {
            throw new TLQClientException("message is null", null);
        }
        // With auto ack this returns before the state check, so it never throws once the message
        // is non-null, even after shutdown.
        if (isAutoAck()) {
            return;
        }
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The consumer is not in running status, " + this.serviceState, null);
        }
        if (!(message instanceof MessageExt)) {
            throw new TLQClientException("only a consumed message can be acknowledged", null);
        }
        // Only messages pulled in client acknowledge mode and not yet acked are found here. A
        // second acknowledge of the same message throws.
        TopicBrokerInfo tb = unackedMessages.get(message.getMsgidOffset());
        if (tb == null) {
            throw new TLQClientException("message [" + message.getMsgidOffset() + "] is not waiting for an acknowledgement", null);
        }
        List<MessageExt> msgs = Collections.singletonList((MessageExt) message);
        ConsumeMessageContext context = null;
        if (hasHook()) {
            // As for HTPPullConsumerImpl's ack: the ack hooks run only once the ack was sent.
            context = newConsumeMessageContext(tb, msgs);
            context.setSuccess(true);
        }
        try {
            ackMessages(tb, msgs, context);
        } catch (Exception e) {
            // A TLQClientException passes through unchanged. Other exceptions are wrapped with the
            // target queue in the message.
            throw toClientException("acknowledge to " + tb + " failed", e);
        }
    }

    // ---------------------------------------------------------------- used by the consume service

    public TLQPushConsumer getConsumer() {
        return consumer;
    }

    /**
     * Called by the consume service when the listener consumed the messages: with auto ack they are
     * acknowledged, otherwise they wait for acknowledge(Message). The context, when not null, gets
     * the ack's request id and goes to the ack hooks.
     */
    public void consumeSucceeded(TopicBrokerInfo tb, List<MessageExt> msgs, ConsumeMessageContext context) {
        // Without auto ack the messages stay in unackedMessages until acknowledge(Message) is
        // called.
        if (!isAutoAck()) {
            return;
        }
        try {
            ackMessages(tb, msgs, context);
        } catch (Exception e) {
            log.error("the push consumer [{}] ack to {} failed", getConsumerId(), tb, e);
        }
    }

    /**
     * Called by the consume service when it gives the messages up (reconsumed too often): they are
     * acknowledged in either ack mode, so the broker does not hand them out again.
     */
    public void consumeGivenUp(TopicBrokerInfo tb, List<MessageExt> msgs) {
        try {
            ackMessages(tb, msgs, null);
        } catch (Exception e) {
            log.error("the push consumer [{}] ack to {} failed", getConsumerId(), tb, e);
        }
    }

    /**
     * Called by the consume service when it is done with the messages (consumed, given up or
     * dropped), so that pulling may go on.
     */
    public void consumeDone(int count) {
        // The count may be that of messages consumed, given up or dropped. Each call must match
        // one earlier increment.
        pendingMessages.addAndGet(-count);
    }

    /**
     * A consume context for the hooks, filled with what the consumer knows of the messages.
     */
    public ConsumeMessageContext newConsumeMessageContext(TopicBrokerInfo tb, List<MessageExt> msgs) {
        TLQClientInstance factory = this.mQClientFactory;
        // Before start there is no client instance, so the broker address passed is null.
        return ConsumerCommon.newConsumeMessageContext(this, tb, msgs, factory == null ? null : factory.getAddr(tb));
    }

    private void ackMessages(TopicBrokerInfo tb, List<MessageExt> msgs, ConsumeMessageContext context) throws Exception {
        for (MessageExt message : msgs) {
            // The ids are removed before the ack is sent. If the send throws, the messages are no
            // longer in unackedMessages, and a later acknowledge(Message) of them throws "not
            // waiting for an acknowledgement".
            if (message.getMsgidOffset() != null) {
                unackedMessages.remove(message.getMsgidOffset());
            }
        }
        ConsumerCommon.submitAck(this, mQClientFactory, tb, msgs, context, consumer.getConnectTimeoutMills());
    }

    // ---------------------------------------------------------------- pull loop

    private void pullLater(final TopicBrokerInfo tb, final ProcessQueue pq, long delayMillis) {
        // A loop ends simply by not scheduling its next pull.
        if (serviceState != ServiceState.RUNNING || pq.isDropped()) {
            return;
        }
        try {
            pullScheduledExecutor.schedule(() -> pullOnce(tb, pq), delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            log.debug("the push consumer [{}] stops pulling {}", getConsumerId(), tb);
        }
    }

    private void pullOnce(final TopicBrokerInfo tb, final ProcessQueue pq) {
        if (serviceState != ServiceState.RUNNING || pq.isDropped()) {
            return;
        }
        // While suspended, the queue is checked again every PULL_DELAY_WHEN_SUSPENDED ms (1000),
        // but no request is sent.
        if (suspended) {
            pullLater(tb, pq, PULL_DELAY_WHEN_SUSPENDED);
            return;
        }
        // This is a soft limit checked before each pull, not a cap. With 990 pending and a batch
        // of 32, the count reaches 1022. Several queues with pulls in flight can each add a batch
        // before any of them sees the limit.
        if (pendingMessages.get() > MAX_PENDING_MESSAGES) {
            pullLater(tb, pq, PULL_DELAY_WHEN_FLOW_CONTROL);
            return;
        }
        try {
            // The consumer is registered with the broker before each pull. onPullFailed removes
            // the registration, so a failed pull forces a new one.
            if (!mQClientFactory.consumerRegisterToBroker(tb, this)) {
                throw new TLQClientException("consumer [" + getConsumerId() + "] register broker [" + tb + "] fail !", null);
            }
            int pullNum = Validators.checkPullMaxNums(this, consumer.getPullBatchSize());
            pq.setLastPullTimestamp(System.currentTimeMillis());
            pullAPIWrapper.pullMessageKernelImpl(tb, getPullOffset(tb), getClientId(), this, pullNum,
                    getPullTimeoutMs(), CommunicationMode.ASYNC, new PullCallback() {
                        @Override
                        public void onSuccess(PullResult pullResult) {
                            long delay;
                            try {
                                delay = processPullResult(pullResult, tb, pq);
                            } catch (Throwable e) {
                                log.error("the push consumer [{}] failed to handle the pull result of {}", getConsumerId(), tb, e);
                                delay = consumer.getPullTimeDelayMillsWhenException();
                            }
                            pullLater(tb, pq, delay);
                        }

                        @Override
                        public void onException(Throwable e) {
                            onPullFailed(tb, pq, e);
                        }
                    });
        } catch (Exception e) {
            onPullFailed(tb, pq, e);
        }
    }

    private void onPullFailed(TopicBrokerInfo tb, ProcessQueue pq, Throwable e) {
        // The interrupt flag is restored before the retry is scheduled.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        // Failures after shutdown or after the queue was dropped are expected, so they are not
        // logged.
        if (serviceState == ServiceState.RUNNING && !pq.isDropped()) {
            log.warn("the push consumer [{}] pull from {} failed: {}", getConsumerId(), tb, e.toString());
        }
        // The next pull registers the consumer with the broker again.
        TLQClientInstance factory = this.mQClientFactory;
        if (factory != null) {
            factory.removeConsumerRegisterBrokerTableBroker(getConsumerId(), tb);
        }
        // This retry does nothing when the queue was dropped or the consumer stopped, which ends
        // the loop.
        pullLater(tb, pq, consumer.getPullTimeDelayMillsWhenException());
    }

    /**
     * Hands found messages to the consume service and keeps the next offset; returns the delay
     * before the next pull of the queue.
     */
    private long processPullResult(PullResult pullResult, TopicBrokerInfo tb, ProcessQueue pq) {
        // A null result is treated as an empty pull.
        if (pullResult == null) {
            return PULL_DELAY_WHEN_NO_MSG;
        }
        // An access refusal does not end the loop. The queue is pulled again after the exception
        // delay.
        if (pullResult.aclErrorCode()) {
            log.warn("the push consumer [{}] is refused by {}, status {}", getConsumerId(), tb, pullResult.getStatueCode());
            return consumer.getPullTimeDelayMillsWhenException();
        }
        pullResult.setConsumerId(getConsumerId());
        pullResult.setMessageQueue(tb);
        pullAPIWrapper.processPullResult(pullResult, new ConsumerRelationInfo(subscriptionInner.keySet(),
                ConsumerCommon.domainOf(this, tb), getClientId(), getConsumerGroupName()), tb);
        // After MSG_DELETED the queue is pulled again at once, from the stored minimum offset when
        // the broker sent one.
        if (pullResult.getPullStatus() == PullStatus.MSG_DELETED) {
            if (pullResult.getMinConsumeOffset() != null) {
                // The next offset pull starts at the oldest message still kept.
                offsetStore.updateOffset(tb, pullResult.getMinConsumeOffset(), true);
            }
            return 0L;
        }
        List<MessageExt> msgs = pullResult.getMsgFoundList();
        // Any status other than FOUND, or an empty batch, waits PULL_DELAY_WHEN_NO_MSG ms (100).
        if (pullResult.getPullStatus() != PullStatus.FOUND || msgs == null || msgs.isEmpty()) {
            return PULL_DELAY_WHEN_NO_MSG;
        }
        MessageOffset max = pullResult.getMaxBatchConsumeOffset();
        // The next offset is the highest consume-queue offset of the batch plus one: a batch
        // ending at 41 gives 42, with the raft index kept as it is. Only PullOffset reads it back.
        offsetStore.updateOffset(tb, new MessageOffset(max.getConsumequeueOffset() + 1, max.getRaftEntryIndex()), true);
        for (MessageExt message : msgs) {
            message.setTopic(ConsumerCommon.topicOf(tb));
            message.setDomain(ConsumerCommon.domainOf(this, tb));
            message.setBrokerName(tb.getBrokerName());
            // Known before the listener runs, so the listener itself may acknowledge the message.
            if (!isAutoAck() && message.getMsgidOffset() != null) {
                unackedMessages.put(message.getMsgidOffset(), tb);
            }
        }
        // This check comes after the offset update and, in client acknowledge mode, after the ids
        // are recorded. Only the consume hand-off is skipped.
        if (pq.isDropped()) {
            // Not consumed nor acknowledged: the broker hands them out again.
            return 0L;
        }
        // This is counted before the submit. consumeDone must later subtract the same msgs.size(),
        // or the flow-control check in pullOnce drifts. Messages of a dropped queue are never
        // counted.
        pendingMessages.addAndGet(msgs.size());
        consumeMessageService.submitConsumeRequest(msgs, pq, tb, true, pullResult, mQClientFactory);
        return 0L;
    }

    /**
     * The offset the next pull from the queue sends (see the class comment).
     */
    private MessageOffset getPullOffset(TopicBrokerInfo tb) {
        PullType pullType = getPullType();
        // A null pull type is treated as PullContinue.
        if (pullType == null) {
            pullType = PullType.PullContinue;
        }
        switch (pullType) {
            case PullOffset:
                MessageOffset stored = offsetStore.readOffset(tb);
                // A queue with no stored offset starts at consume-queue offset 0 and raft index 0.
                return stored != null ? stored : new MessageOffset(0L, 0L);
            case PullLatest:
                return new MessageOffset(-2L, 0L);
            case PullEndContinue:
                return new MessageOffset(-3L, 0L);
            case PullContinue:
            default:
                return new MessageOffset(-1L, 0L);
        }
    }

    /**
     * Looks the routes of the subscribed topics up and reallocates; failures are logged (the route
     * refresh of the client instance tries again).
     */
    private void refreshTopicSubscribeInfo() {
        TLQClientInstance factory = this.mQClientFactory;
        // Nothing is looked up before start (no client instance) or with no subscriptions.
        if (factory == null || subscriptionInner.isEmpty()) {
            return;
        }
        try {
            // putAll only adds or replaces entries. A topic missing from the lookup result keeps
            // its earlier route.
            topicSubscribeInfoTable.putAll(factory.getTopicBrokerInfo(subscriptionInner, getDomain(), getPutGet(),
                    getConsumerId(), getConsumerGroupName()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("push consumer [{}] route lookup interrupted", getConsumerId());
        } catch (Exception e) {
            log.warn("push consumer [{}] route lookup of topics {} failed: {}", getConsumerId(), subscriptionInner.keySet(), e.toString());
        }
        // The rebalance runs even after a failed lookup, using whatever routes were kept before.
        doRebalance();
    }

    // ---------------------------------------------------------------- TLQConsumerInner

    /**
     * Allocates the queues of the subscribed topics (from the latest route lookup) with the
     * consumer's strategy; queues no longer allocated are dropped, new ones start their pull loop.
     */
    @Override
    public synchronized void doRebalance() {
        // This is synchronized on the same monitor as start and shutdown, so a rebalance never
        // interleaves with them.
        Set<TopicBrokerInfo> assigned = new HashSet<>();
        AllocateMessageQueueStrategy strategy = getAllocateStrategy();
        for (String topic : subscriptionInner.keySet()) {
            Set<TopicBrokerInfo> all = topicSubscribeInfoTable.get(topic);
            if (all == null || all.isEmpty()) {
                continue;
            }
            List<TopicBrokerInfo> mqAll = new ArrayList<>(all);
            mqAll.sort(ConsumerCommon.QUEUE_ORDER);
            // The consumer list given to the strategy holds only this consumer's id. The queues
            // are sorted first, so the strategy always sees them in the same order.
            assigned.addAll(strategy.allocate(getDomain(), getConsumerId(), mqAll,
                    Collections.singletonList(getConsumerId())));
        }
        // The keys are copied because entries are removed while iterating. Dropping also happens
        // when the consumer is not running, for example on unsubscribe before start.
        for (TopicBrokerInfo tb : new ArrayList<>(processQueueTable.keySet())) {
            if (!assigned.contains(tb)) {
                ProcessQueue pq = processQueueTable.remove(tb);
                if (pq != null) {
                    pq.setDropped(true);
                }
                log.info("push consumer [{}] drops queue {}", getConsumerId(), tb);
            }
        }
        // New pull loops start only while running. Before start, the refresh at the end of start()
        // allocates and starts them.
        if (serviceState != ServiceState.RUNNING) {
            return;
        }
        for (TopicBrokerInfo tb : assigned) {
            ProcessQueue pq = new ProcessQueue();
            // putIfAbsent keeps the ProcessQueue and pull loop of a queue that was already
            // allocated. Each queue therefore has at most one loop.
            if (processQueueTable.putIfAbsent(tb, pq) == null) {
                log.info("push consumer [{}] is allocated queue {}", getConsumerId(), tb);
                pullLater(tb, pq, 0L);
            }
        }
    }

    @Override
    public String getConsumerGroupName() {
        return consumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        return PUT_GET_CONSUMER;
    }

    @Override
    public String getConsumerId() {
        return consumer.getConsumerId();
    }

    @Override
    public String getClientId() {
        TLQClientInstance factory = this.mQClientFactory;
        // Before start, the client id comes from the consumer settings.
        return factory != null ? factory.getClientId() : consumer.getClientId();
    }

    @Deprecated
    @Override
    public ModeType getModeType() {
        return modeType;
    }

    @SuppressWarnings("deprecation")
    @Override
    public String getDomain() {
        return consumer.getDomain();
    }

    @Override
    public PullType getPullType() {
        return consumer.getPullType();
    }

    @Override
    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return consumer.getAllocateStrategy();
    }

    @Override
    public boolean isAutoAck() {
        return consumer.isAutoAck();
    }

    @Override
    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
        return subscriptionInner;
    }

    @Override
    public String getClusterName() {
        return consumer.getCluster();
    }

    @Override
    public int getRecvBufSize() {
        return DEFAULT_RECV_BUF_SIZE;
    }

    @Override
    public SubscribeType getSubscribeType() {
        return SubscribeType.TAG;
    }

    @Override
    public ProtocolType getProtocolType() {
        return consumer.getProtocolType();
    }

    /**
     * Not a request/reply client: null.
     */
    @Deprecated
    @Override
    public ClientRegisterType getClientRegisterType() {
        return null;
    }

    @Override
    public ConsumeModel getMessageModel() {
        return consumer.getConsumeModel();
    }

    @Override
    public OffsetStore getOffsetStore() {
        return offsetStore;
    }

    @Override
    public long getWaitInterval() {
        return consumer.getWaitInterval();
    }

    /**
     * Offsets are kept in memory only (LocalOffsetStore), so there is nothing to write.
     */
    @Override
    public void persistConsumerOffset() throws TLQClientException {
    }

    /**
     * Called with every route refresh of a subscribed topic; the queues are reallocated.
     */
    @Override
    public void updateTopicSubscribeInfo(TopicMapping topicMapping, Set<TopicBrokerInfo> topicBrokerInfo) {
        // Routes of topics this consumer does not subscribe to are ignored.
        if (topicMapping == null || topicMapping.getTopic() == null || !subscriptionInner.containsKey(topicMapping.getTopic())) {
            return;
        }
        if (topicMapping.getModeType() != null) {
            // A route without a mode type keeps the earlier mode.
            this.modeType = topicMapping.getModeType();
        }
        topicSubscribeInfoTable.put(topicMapping.getTopic(),
                topicBrokerInfo == null ? new HashSet<>() : new HashSet<>(topicBrokerInfo));
        doRebalance();
    }

    /**
     * True when the domain is this consumer's and a subscribed topic has no route yet.
     */
    @Override
    public boolean isSubscribeTopicNeedUpdate(String domain) {
        // A null domain matches any domain.
        if (domain != null && !domain.equals(getDomain())) {
            return false;
        }
        for (String topic : subscriptionInner.keySet()) {
            // Only a topic with no entry at all counts. A topic whose route came back empty does
            // not trigger another update.
            if (!topicSubscribeInfoTable.containsKey(topic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * No tag filter: every message of the subscribed topics.
     */
    @Override
    public List<String> getTagFilter() {
        return tagFilter;
    }

    // ---------------------------------------------------------------- TLQConsumerPullInner

    /**
     * Pulls never ask the broker to commit; consumed messages are acknowledged by the consumer.
     */
    @Override
    public boolean autoCommit() {
        return false;
    }

    @Override
    public long getPullTimeoutMs() {
        return consumer.getPullTimeoutMs();
    }

    @Override
    public void setBroadCasting() {
        consumer.setBroadcastEnabled();
    }

    // ---------------------------------------------------------------- internals

    private static TLQClientException toClientException(String message, Exception e) {
        // The interrupt flag is restored, because the InterruptedException itself is wrapped or
        // dropped here.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (e instanceof TLQClientException) {
            return (TLQClientException) e;
        }
        return new TLQClientException(message + ": " + e.getMessage(), e);
    }

    @Override
    public CopyOnWriteArrayList<ConsumeMessageHook> getConsumeMessageHookList() {
        return consumeMessageHookList;
    }
}
