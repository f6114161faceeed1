package com.pelbevia.client.htp.consumer.impl;

import com.pelbevia.client.config.XmlUtils;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.CheckType;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullMsgCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.consumer.store.LocalOffsetStore;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Works for HTPPullConsumer (which holds the settings, being the ClientConfig).
 * <ul>
 *     <li>start: one TLQClientInstance per consumer (its client id), the group registered in it,
 *     the routes of the subscribed topics looked up (cmd 1) and the queues allocated with the
 *     consumer's AllocateMessageQueueStrategy. Before the first pull from a broker the consumer is
 *     registered there by a heartbeat (cmd 2000), which carries the strategy as rebalance policy;
 *     the instance then repeats the heartbeat and refreshes the routes, and every refresh
 *     reallocates the queues. Only this consumer's id is known to the client (the protocol gives
 *     no consumer list of a group), so sharing queues between the consumers of a group is the
 *     broker's work.</li>
 *     <li>pull: cmd 2034 through PullAPIWrapper. Synchronous pulls without a wait try the assigned
 *     queues in turn until one has messages; with a wait (suspendTimeout) one queue is asked and
 *     the broker may hold the request. Asynchronous pulls run on the consumer's thread pool
 *     (clientCallbackExecutorThreads threads) against one queue. The queue order follows the
 *     NodeRollPolicy: ROUND_ROBIN moves on at every pull, STICKY stays on a queue until a pull
 *     from it fails.</li>
 *     <li>offset sent: -1 for PullContinue (broker continues from the group's offset), -2
 *     PullLatest, -3 PullEndContinue; for PullOffset (always so when broadcasting) the offset kept
 *     in the OffsetStore, which starts at 0 (LocalOffset) or at the latest message
 *     (RemoteOffset). After every pull that found messages the store holds the next offset of that
 *     queue.</li>
 *     <li>acknowledge: with auto ack, synchronous pulls ask the broker to commit (autoAck flag)
 *     and asynchronous pulls are acknowledged by the client (cmd 2036) before the callback runs.
 *     With client acknowledge, the messages wait for acknowledge(PullResult/Message).</li>
 *     <li>trace: start calls enableTrace (on when the name server's msg_trace.enable is "1"); the
 *     consume hooks run before and after found messages are handed to the caller (returned or
 *     given to the callback) and after the client acknowledges them (cmd 2036).</li>
 * </ul>
 */
public class HTPPullConsumerImpl implements TLQConsumerPullInner {
    private static final Logger log = LoggerFactory.getLogger(HTPPullConsumerImpl.class);

    /**
     * Consumer side of a topic route (0 is the producer side).
     */
    private static final int PUT_GET_CONSUMER = 1;
    private static final int DEFAULT_RECV_BUF_SIZE = 1024 * 1024;
    /**
     * Messages per pull when pull(PullCallback) gives no number.
     */
    private static final int DEFAULT_PULL_NUMS = 32;

    private final HTPPullConsumer consumer;
    /**
     * Pull and acknowledge calls read the state without the lock that start and shutdown hold.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    private volatile TLQClientInstance mQClientFactory;
    private volatile PullAPIWrapper pullAPIWrapper;
    private volatile ExecutorService pullExecutor;
    /**
     * Set by enableTrace at start when the name server turns message trace on; null otherwise.
     */
    private volatile AsyncTraceDispatcher traceDispatcher;
    private final CopyOnWriteArrayList<ConsumeMessageHook> consumeMessageHookList = new CopyOnWriteArrayList<>();

    private final ConcurrentMap<String, SubscriptionData> subscriptionInner = new ConcurrentHashMap<>();
    /**
     * Tags are only ever added; getTagFilter hands out this live list.
     */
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
    private final OffsetStore offsetStore = new LocalOffsetStore();
    /**
     * Shared by all pulling threads; STICKY reads it, while ROUND_ROBIN and STICKY failures move
     * it on.
     */
    private final AtomicInteger rollIndex = new AtomicInteger(0);
    private volatile NodeRollPolicy rollPolicy = NodeRollPolicy.ROUND_ROBIN;
    private volatile ModeType modeType = ModeType.TOPIC;

    public HTPPullConsumerImpl(HTPPullConsumer consumer) {
        this.consumer = consumer;
    }

    public synchronized void start() throws HTPException {
        switch (this.serviceState) {
            case CREATE_JUST:
                log.info("the htp pull consumer [{}] start beginning.", getConsumerId());
                // Any failure below leaves START_FAILED, and a second start then lands in the
                // default branch and throws.
                this.serviceState = ServiceState.START_FAILED;
                try {
                    if (!Validators.isEmpty(consumer.getConfigPath())) {
                        consumer.resetClientConfig(XmlUtils.readConfigXMLToDir(consumer));
                    }
                    if (Validators.isEmpty(consumer.getNamesrvAddr())) {
                        throw new TLQClientException("NamesrvAddr cannot be empty!", null);
                    }
                    Validators.checkConsumerPullMode(this);
                    Validators.checkGroup(getConsumerGroupName());
                    Validators.checkConsumerId(getConsumerId());
                    // Consumers with the same client id share one instance; registerConsumer
                    // refuses a group the instance already holds.
                    this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(consumer);
                    Validators.checkClientId(mQClientFactory.getClientId());
                    this.pullAPIWrapper = new PullAPIWrapper(mQClientFactory, getConsumerGroupName());
                    if (!mQClientFactory.registerConsumer(getConsumerGroupName(), this)) {
                        // Only this failure allows start to be called again, for example after the
                        // group name is changed.
                        this.serviceState = ServiceState.CREATE_JUST;
                        throw new TLQClientException("The consumer group [" + getConsumerGroupName()
                                + "] has been created before, specify another name please.", null);
                    }
                    mQClientFactory.start();
                    // The key set is a live view, so later subscriptions show in the relation too.
                    mQClientFactory.setConsumerRelationTable(getConsumerId(), new ConsumerRelationInfo(
                            subscriptionInner.keySet(), getDomain(), mQClientFactory.getClientId(), getConsumerGroupName()));
                    final AtomicInteger threadIndex = new AtomicInteger(0);
                    // At least one thread, even when the setting is 0 or negative. Daemon threads
                    // do not keep the JVM alive.
                    this.pullExecutor = Executors.newFixedThreadPool(Math.max(1, consumer.getClientCallbackExecutorThreads()), r -> {
                        Thread t = new Thread(r, "HTPPullConsumerAsync_" + getConsumerId() + "_" + threadIndex.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
                    this.traceDispatcher = enableTrace(mQClientFactory, consumer.getConnectTimeoutMills());
                } catch (Exception e) {
                    throw toClientException("start htp pull consumer failed", e);
                }
                this.serviceState = ServiceState.RUNNING;
                log.info("the htp pull consumer [{}] start OK", getConsumerId());
                break;
            default:
                throw new TLQClientException("The HTPPullConsumer service state not OK, maybe started once, " + this.serviceState, null);
        }
        // Runs after the state is RUNNING, so topics subscribed before start are looked up here.
        // Lookup failures are only logged, so start still succeeds without routes.
        if (!subscriptionInner.isEmpty()) {
            refreshTopicSubscribeInfo();
        }
        mQClientFactory.startWorkScheduledTask();
    }

    /**
     * Stops the thread pool (waiting up to awaitTime ms for running asynchronous pulls), removes the
     * consumer from its brokers (cmd 2002) and from the client instance, and stops the instance.
     */
    public synchronized void shutdown(long awaitTime) {
        switch (this.serviceState) {
            case CREATE_JUST:
            case SHUTDOWN_ALREADY:
                break;
            default:
                // Queued tasks still run. After up to awaitTime ms (no wait when awaitTime <= 0),
                // shutdownNow interrupts whatever is still running.
                if (pullExecutor != null) {
                    pullExecutor.shutdown();
                    try {
                        if (awaitTime > 0) {
                            pullExecutor.awaitTermination(awaitTime, TimeUnit.MILLISECONDS);
                        }
                    } catch (InterruptedException e) {
                        // The flag is restored and shutdown goes on; a missed wait does not stop
                        // the rest of the cleanup.
                        Thread.currentThread().interrupt();
                    }
                    pullExecutor.shutdownNow();
                }
                if (traceDispatcher != null) {
                    final AsyncTraceDispatcher dispatcher = traceDispatcher;
                    // Only the trace hook bound to this dispatcher is removed; hooks added by
                    // others stay.
                    consumeMessageHookList.removeIf(hook -> hook instanceof ConsumeMessageTraceHookImpl
                            && ((ConsumeMessageTraceHookImpl) hook).getTraceDispatcher() == dispatcher);
                    dispatcher.shutdown();
                    traceDispatcher = null;
                }
                if (mQClientFactory != null) {
                    // Brokers are unregistered through the instance, so this comes before the
                    // instance is shut down.
                    mQClientFactory.unRegisterConsumerAllBroker(this);
                    mQClientFactory.unregisterConsumer(getConsumerGroupName());
                    mQClientFactory.shutdown();
                }
                for (ProcessQueue pq : processQueueTable.values()) {
                    pq.setDropped(true);
                }
                processQueueTable.clear();
                // A later start throws, because only CREATE_JUST can start.
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                log.info("the htp pull consumer [{}] shutdown OK", getConsumerId());
                break;
        }
    }

    /**
     * Adds a topic to the subscription (tag "*"); when running, its queues are looked up at once.
     */
    public void subscribe(String topicName) throws HTPException {
        Validators.checkTopic(topicName);
        // A second subscribe to the same topic replaces its subscription data. Before start the
        // topic is only stored.
        subscriptionInner.put(topicName, FilterAPI.buildSubscriptionData(topicName, false));
        if (serviceState == ServiceState.RUNNING) {
            refreshTopicSubscribeInfo();
        }
    }

    public void unsubscribe(String topic) {
        // A null topic is ignored.
        if (topic == null) {
            return;
        }
        subscriptionInner.remove(topic);
        topicSubscribeInfoTable.remove(topic);
        // The topic's queues are dropped at once, whether or not the consumer is running.
        doRebalance();
    }

    /**
     * Adds tags (a rule like "a||b", at most 16 tags) to the filter; only messages with one of the
     * tags are delivered. A tag with * , or # is matched as a pattern.
     */
    public void addTagFilter(String tagFilter) throws HTPException {
        Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, tagFilter);
        // Split on the literal "||". Empty pieces and repeats are skipped, so "a||b||a" adds a and
        // b.
        for (String tag : tagFilter.split("\\|\\|")) {
            if (!tag.isEmpty() && !this.tagFilter.contains(tag)) {
                this.tagFilter.add(tag);
            }
        }
    }

    @Override
    public List<String> getTagFilter() {
        return tagFilter;
    }

    /**
     * One message, or null when no message is available.
     */
    public Message pull() throws HTPException {
        // One message without a wait. A result that is not found gives null, like an empty one.
        PullResult pullResult = pull(1);
        if (pullResult == null || pullResult.getMsgFoundList() == null || pullResult.getMsgFoundList().isEmpty()) {
            return null;
        }
        return pullResult.getMsgFoundList().get(0);
    }

    public PullResult pull(int maxNums) throws HTPException {
        return pullSync(maxNums, 0L);
    }

    public PullResult pull(int maxNums, long suspendTimeout) throws HTPException {
        if (suspendTimeout < 0) {
            throw new TLQClientException("suspendTimeout can't be less than 0", null);
        }
        return pullSync(maxNums, suspendTimeout);
    }

    public void pullAsync(PullCallback pullCallback) throws HTPException {
        pullAsync(DEFAULT_PULL_NUMS, 0L, pullCallback);
    }

    /**
     * Pulls one message on the thread pool; the callback gets it (null when none was available).
     * The message is acknowledged before the callback runs, whatever the acknowledge mode.
     */
    public void pullAsync(final PullMsgCallback pullMsgCallback) throws HTPException {
        if (pullMsgCallback == null) {
            throw new TLQClientException("pullMsgCallback is null", null);
        }
        // Always acknowledged by the client here (clientAck true), even in client acknowledge
        // mode.
        pullAsyncInner(1, 0L, new PullCallback() {
            @Override
            public void onSuccess(PullResult pullResult) {
                List<MessageExt> messages = pullResult == null ? null : pullResult.getMsgFoundList();
                if (messages == null || messages.isEmpty()) {
                    // The callback also gets null when the pull found nothing or ended in another
                    // status.
                    pullMsgCallback.onSuccess(null);
                    return;
                }
                for (MessageExt message : messages) {
                    pullMsgCallback.onSuccess(message);
                }
            }

            @Override
            public void onException(Throwable e) {
                pullMsgCallback.onException(e);
            }
        }, true);
    }

    public void pullAsync(int maxNums, PullCallback pullCallback) throws HTPException {
        pullAsync(maxNums, 0L, pullCallback);
    }

    public void pullAsync(int maxNums, long suspendTimeout, PullCallback pullCallback) throws HTPException {
        if (pullCallback == null) {
            throw new TLQClientException("pullCallback is null", null);
        }
        if (suspendTimeout < 0) {
            throw new TLQClientException("suspendTimeout can't be less than 0", null);
        }
        pullAsyncInner(maxNums, suspendTimeout, pullCallback, isAutoAck());
    }

    /**
     * Pulls from the selected broker queue at the given offset (a negative offset is sent as is:
     * -1 continue from the group's offset, -2 latest, -3 continue from the end).
     */
    public PullResult pullMessage(BrokerSelector brokerSelector, long consumerOffset, int maxNums, long timeout) throws HTPException {
        isRunning();
        TopicBrokerInfo tb = selectedBroker(brokerSelector);
        int pullNum = Validators.checkPullMaxNums(this, maxNums);
        try {
            registerToBroker(tb);
            // The caller's offset is sent instead of the stored one, but processPullResult still
            // moves the stored offset on.
            PullResult pullResult = pullAPIWrapper.pullMessageKernelImpl(tb, new MessageOffset(consumerOffset, 0L),
                    getClientId(), this, pullNum, timeout, CommunicationMode.SYNC, null);
            processPullResult(pullResult, tb);
            ConsumerCommon.traceHandedOver(this, tb, pullResult, mQClientFactory);
            return pullResult;
        } catch (Exception e) {
            throw toClientException("pull message from " + tb + " failed", e);
        }
    }

    /**
     * Asynchronous form of pullMessage(BrokerSelector, long, int, long); the result goes to the
     * callback.
     */
    public void pullMessage(BrokerSelector brokerSelector, long consumerOffset, int maxNums,
                            final PullCallback pullCallback, long timeout) throws HTPException {
        isRunning();
        if (pullCallback == null) {
            throw new TLQClientException("pullCallback is null", null);
        }
        final TopicBrokerInfo tb = selectedBroker(brokerSelector);
        int pullNum = Validators.checkPullMaxNums(this, maxNums);
        try {
            registerToBroker(tb);
            // The request carries the autoAck flag here, so the broker commits in auto ack mode.
            pullAPIWrapper.pullMessageKernelImpl(tb, new MessageOffset(consumerOffset, 0L), getClientId(), this,
                    pullNum, timeout, CommunicationMode.ASYNC, wrapCallback(tb, pullCallback, false));
        } catch (Exception e) {
            throw toClientException("pull message from " + tb + " failed", e);
        }
    }

    /**
     * Acknowledges the messages of the result that still wait for an acknowledgement (client
     * acknowledge mode; with auto ack it does nothing).
     */
    public void acknowledge(PullResult pullResult) throws HTPException {
        if (pullResult == null) {
            throw new TLQClientException("pullResult is null", null);
        }
        if (isAutoAck() || pullResult.getMsgFoundList() == null || pullResult.getMsgFoundList().isEmpty()) {
            return;
        }
        Map<TopicBrokerInfo, List<MessageExt>> messages = new LinkedHashMap<>();
        for (MessageExt message : pullResult.getMsgFoundList()) {
            // Removing the entry makes each message acknowledged at most once. Messages already
            // acknowledged, or not pulled in client acknowledge mode, are skipped silently.
            TopicBrokerInfo tb = unackedMessages.remove(message.getMsgidOffset());
            if (tb != null) {
                // Grouped per queue, so each queue gets one ack. LinkedHashMap keeps the queues in
                // pull order.
                messages.computeIfAbsent(tb, k -> new ArrayList<>()).add(message);
            }
        }
        for (Map.Entry<TopicBrokerInfo, List<MessageExt>> entry : messages.entrySet()) {
            sendAck(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Acknowledges one pulled message (client acknowledge mode; with auto ack it does nothing).
     */
    public void acknowledge(Message message) throws HTPException {
        if (message == null) {
            throw new TLQClientException("message is null", null);
        }
        if (isAutoAck()) {
            return;
        }
        if (!(message instanceof MessageExt)) {
            throw new TLQClientException("only a pulled message can be acknowledged", null);
        }
        TopicBrokerInfo tb = unackedMessages.remove(message.getMsgidOffset());
        // Unlike the PullResult form, a message already acknowledged or unknown here is an error.
        if (tb == null) {
            throw new TLQClientException("message [" + message.getMsgidOffset() + "] is not waiting for an acknowledgement", null);
        }
        sendAck(tb, Collections.singletonList((MessageExt) message));
    }

    public void setPullNodeRollPolicy(NodeRollPolicy rollPolicy) {
        if (rollPolicy != null) {
            this.rollPolicy = rollPolicy;
        }
    }

    /**
     * Looks the queues of the subscribed topics up on the name server.
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues() throws HTPException {
        isRunning();
        if (subscriptionInner.isEmpty()) {
            throw new TLQClientException("The subscription information cannot be empty! ", null);
        }
        try {
            ConcurrentMap<String, Set<TopicBrokerInfo>> result = mQClientFactory.getTopicBrokerInfo(subscriptionInner,
                    getDomain(), getPutGet(), getConsumerId(), getConsumerGroupName());
            // putAll keeps the routes of topics missing from the result; it does not clear them.
            topicSubscribeInfoTable.putAll(result);
            doRebalance();
            return result;
        } catch (Exception e) {
            throw toClientException("fetch subscribe message queues failed", e);
        }
    }

    /**
     * As fetchSubscribeMessageQueues(), but while a subscribed topic has no queue yet (or the
     * lookup fails) it looks again once a second, for up to suspendTimeout ms.
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues(long suspendTimeout) throws HTPException {
        // A negative timeout means a single attempt.
        long deadline = System.currentTimeMillis() + Math.max(0L, suspendTimeout);
        while (true) {
            ConcurrentMap<String, Set<TopicBrokerInfo>> result = null;
            HTPException failure = null;
            try {
                result = fetchSubscribeMessageQueues();
            } catch (HTPException e) {
                // Neither condition changes by waiting, so the error is thrown at once.
                if (serviceState != ServiceState.RUNNING || subscriptionInner.isEmpty()) {
                    throw e;
                }
                failure = e;
            }
            if (result != null && allTopicsHaveQueues(result)) {
                return result;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                // At the deadline the last failure wins. Without one, the last result is returned
                // even if a topic still has no queue.
                if (failure != null) {
                    throw failure;
                }
                return result;
            }
            try {
                // Never sleeps past the deadline. With 2500 ms the lookups start at about 0, 1000,
                // 2000 and 2500 ms, plus lookup time.
                Thread.sleep(Math.min(1000L, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TLQClientException("fetch subscribe message queues interrupted", e);
            }
        }
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    /**
     * The next offset this consumer pulls from the queue, as kept in the offset store; null until a
     * pull from that queue has found messages.
     */
    public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb) throws HTPException {
        if (tb == null) {
            throw new TLQClientException("topicBrokerInfo is null", null);
        }
        return offsetStore.readOffset(tb);
    }

    @Deprecated
    @Override
    public ModeType getModeType() {
        return modeType;
    }

    @Deprecated
    public void setModeType(ModeType modeType) {
        if (modeType != null) {
            this.modeType = modeType;
        }
    }

    // ---------------------------------------------------------------- TLQConsumerInner

    /**
     * Allocates the queues of the subscribed topics (from the latest route lookup) with the
     * consumer's strategy; queues no longer allocated are dropped.
     */
    @Override
    public void doRebalance() {
        Set<TopicBrokerInfo> assigned = new HashSet<>();
        AllocateMessageQueueStrategy strategy = getAllocateStrategy();
        for (String topic : subscriptionInner.keySet()) {
            Set<TopicBrokerInfo> all = topicSubscribeInfoTable.get(topic);
            if (all == null || all.isEmpty()) {
                continue;
            }
            List<TopicBrokerInfo> mqAll = new ArrayList<>(all);
            // Sorted, so the strategy sees the queues in the same order on every rebalance.
            mqAll.sort(ConsumerCommon.QUEUE_ORDER);
            assigned.addAll(strategy.allocate(getDomain(), getConsumerId(), mqAll,
                    Collections.singletonList(getConsumerId())));
        }
        // A snapshot of the keys, so removal does not disturb the loop.
        for (TopicBrokerInfo tb : new ArrayList<>(processQueueTable.keySet())) {
            if (!assigned.contains(tb)) {
                ProcessQueue pq = processQueueTable.remove(tb);
                if (pq != null) {
                    pq.setDropped(true);
                }
                log.info("consumer [{}] drops queue {}", getConsumerId(), tb);
            }
        }
        for (TopicBrokerInfo tb : assigned) {
            // putIfAbsent keeps the existing ProcessQueue, and its last pull time, for queues
            // still allocated.
            if (processQueueTable.putIfAbsent(tb, new ProcessQueue()) == null) {
                log.info("consumer [{}] is allocated queue {}", getConsumerId(), tb);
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
        // Before start there is no instance, so the configured id is used.
        return factory != null ? factory.getClientId() : consumer.getClientId();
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
        // A late refresh of a topic already unsubscribed is ignored, so it cannot bring the
        // topic's queues back.
        if (topicMapping == null || topicMapping.getTopic() == null || !subscriptionInner.containsKey(topicMapping.getTopic())) {
            return;
        }
        if (topicMapping.getModeType() != null) {
            this.modeType = topicMapping.getModeType();
        }
        // A copy of the set is stored. A null set becomes empty: the topic then counts as routed
        // in isSubscribeTopicNeedUpdate but gets no queues.
        topicSubscribeInfoTable.put(topicMapping.getTopic(),
                topicBrokerInfo == null ? new HashSet<>() : new HashSet<>(topicBrokerInfo));
        doRebalance();
    }

    /**
     * True when the domain is this consumer's and a subscribed topic has no route yet.
     */
    @Override
    public boolean isSubscribeTopicNeedUpdate(String domain) {
        // A null domain matches every consumer.
        if (domain != null && !domain.equals(getDomain())) {
            return false;
        }
        for (String topic : subscriptionInner.keySet()) {
            if (!topicSubscribeInfoTable.containsKey(topic)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- TLQConsumerPullInner

    /**
     * Whether pull requests ask the broker to commit the pulled messages (auto ack mode).
     */
    @Override
    public boolean autoCommit() {
        return isAutoAck();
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

    private PullResult pullSync(int maxNums, long suspendTimeout) {
        isRunning();
        int pullNum = Validators.checkPullMaxNums(this, maxNums);
        Validators.checkConsumerModeType(this, getPullType());
        List<TopicBrokerInfo> brokers = orderedQueues();
        if (brokers.isEmpty()) {
            // No queue gives NO_NEW_MSG (after the wait) rather than an error; the asynchronous
            // pull throws instead.
            return noQueueResult(suspendTimeout);
        }
        // With a wait only one queue is asked, so the call lasts at most about suspendTimeout.
        if (suspendTimeout > 0) {
            brokers = brokers.subList(0, 1);
        }
        PullResult last = null;
        RuntimeException failure = null;
        for (TopicBrokerInfo tb : brokers) {
            try {
                registerToBroker(tb);
                PullResult pullResult;
                if (suspendTimeout > 0) {
                    pullResult = pullAPIWrapper.pullSuspendMessageKernelImpl(tb, getPullOffset(tb), getClientId(), this,
                            pullNum, getPullTimeoutMs(), suspendTimeout, CommunicationMode.SYNC, null);
                } else {
                    pullResult = pullAPIWrapper.pullMessageKernelImpl(tb, getPullOffset(tb), getClientId(), this,
                            pullNum, getPullTimeoutMs(), CommunicationMode.SYNC, null);
                }
                processPullResult(pullResult, tb);
                // The first queue with messages ends the loop; the queues after it are not asked.
                if (pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND
                        && !pullResult.getMsgFoundList().isEmpty()) {
                    ConsumerCommon.traceHandedOver(this, tb, pullResult, mQClientFactory);
                    return pullResult;
                }
                last = pullResult;
            } catch (Exception e) {
                // The failure is remembered, and the next queue is tried.
                onPullFailed(tb, e);
                failure = toClientException("pull message from " + tb + " failed", e);
            }
        }
        // Failures are thrown only when no queue answered. Otherwise the last answer is returned
        // and the failures are only logged.
        if (last == null && failure != null) {
            throw failure;
        }
        return last;
    }

    private void pullAsyncInner(int maxNums, long suspendTimeout, PullCallback pullCallback, boolean clientAck) {
        isRunning();
        int pullNum = Validators.checkPullMaxNums(this, maxNums);
        Validators.checkConsumerModeType(this, getPullType());
        List<TopicBrokerInfo> brokers = orderedQueues();
        if (brokers.isEmpty()) {
            throw new TLQClientException("No broker queue is available for the subscribed topics "
                    + subscriptionInner.keySet(), null).setResponseCode(11005);
        }
        // Only the first queue in roll order is asked, with no fallback to the others.
        TopicBrokerInfo tb = brokers.get(0);
        try {
            registerToBroker(tb);
        } catch (Exception e) {
            // A failed registration counts as a pull failure, so STICKY moves to the next queue.
            onPullFailed(tb, e);
            throw toClientException("register consumer to " + tb + " failed", e);
        }
        // The final pull must be ASYNC: its result reaches the caller only through the callback.
        pullAPIWrapper.pullAsyncSuspendMessageKernelImpl(tb, getPullOffset(tb), getClientId(), this, ConsumerCommon.topicOf(tb),
                pullNum, getPullTimeoutMs(), CommunicationMode.ASYNC, wrapCallback(tb, pullCallback, clientAck),
                suspendTimeout, pullExecutor);
    }

    /**
     * Processes the result for this consumer (offsets, pending acks, acknowledging it when clientAck)
     * before handing it to the caller's callback.
     */
    private PullCallback wrapCallback(final TopicBrokerInfo tb, final PullCallback pullCallback, final boolean clientAck) {
        return new PullCallback() {
            @Override
            public void onSuccess(PullResult pullResult) {
                try {
                    processPullResult(pullResult, tb);
                    // Only found results are acknowledged, and before handOver gives them to the
                    // caller's callback.
                    if (clientAck && pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                        ackResult(pullResult, tb);
                    }
                } catch (Exception e) {
                    // A failed process or ack is logged only; the callback still gets the result.
                    log.error("the consumer [{}] ack exception", getConsumerId(), e);
                }
                ConsumerCommon.handOver(HTPPullConsumerImpl.this, tb, pullResult, mQClientFactory, pullCallback);
            }

            @Override
            public void onException(Throwable e) {
                onPullFailed(tb, e);
                pullCallback.onException(e);
            }
        };
    }

    private void processPullResult(PullResult pullResult, TopicBrokerInfo tb) {
        if (pullResult == null) {
            return;
        }
        ProcessQueue pq = processQueueTable.get(tb);
        if (pq != null) {
            // Queues pulled through a BrokerSelector may not be allocated; they get no timestamp.
            pq.setLastPullTimestamp(System.currentTimeMillis());
        }
        pullResult.setConsumerId(getConsumerId());
        pullResult.setMessageQueue(tb);
        pullAPIWrapper.processPullResult(pullResult, new ConsumerRelationInfo(subscriptionInner.keySet(),
                ConsumerCommon.domainOf(this, tb), getClientId(), getConsumerGroupName()), tb);
        if (pullResult.getPullStatus() == PullStatus.FOUND) {
            MessageOffset max = pullResult.getMaxBatchConsumeOffset();
            // The store holds the next offset to pull: a batch whose highest offset is 41 stores
            // 42, with that message's raft entry index.
            offsetStore.updateOffset(tb, new MessageOffset(max.getConsumequeueOffset() + 1, max.getRaftEntryIndex()), true);
            for (MessageExt message : pullResult.getMsgFoundList()) {
                message.setTopic(ConsumerCommon.topicOf(tb));
                message.setDomain(ConsumerCommon.domainOf(this, tb));
                message.setBrokerName(tb.getBrokerName());
                if (!isAutoAck()) {
                    // acknowledge(...) finds the message's queue through this entry; without it
                    // the message is skipped or refused.
                    unackedMessages.put(message.getMsgidOffset(), tb);
                }
            }
        } else if (pullResult.getPullStatus() == PullStatus.MSG_DELETED && pullResult.getMinConsumeOffset() != null) {
            // The next offset pull starts at the oldest message still kept.
            offsetStore.updateOffset(tb, pullResult.getMinConsumeOffset(), true);
        }
    }

    private void ackResult(PullResult pullResult, TopicBrokerInfo tb) throws Exception {
        // Removed from pending first, so a later acknowledge(...) of these messages does nothing
        // or throws.
        for (MessageExt message : pullResult.getMsgFoundList()) {
            unackedMessages.remove(message.getMsgidOffset());
        }
        ackMessages(tb, pullResult.getMsgFoundList());
    }

    private void sendAck(TopicBrokerInfo tb, List<MessageExt> messages) {
        // Acknowledging after shutdown throws.
        isRunning();
        try {
            ackMessages(tb, messages);
        } catch (Exception e) {
            throw toClientException("acknowledge to " + tb + " failed", e);
        }
    }

    /**
     * Sends the ack (cmd 2036) of the messages; with hooks the context gets the ack's request id and
     * goes to the ack hooks.
     */
    private void ackMessages(TopicBrokerInfo tb, List<MessageExt> messages) throws Exception {
        if (messages.isEmpty()) {
            return;
        }
        ConsumeMessageContext context = null;
        // The context is built, and the broker address looked up, only when hooks are registered.
        if (hasHook()) {
            context = ConsumerCommon.newConsumeMessageContext(this, tb, messages, mQClientFactory.getAddr(tb));
            context.setSuccess(true);
        }
        ConsumerCommon.submitAck(this, mQClientFactory, tb, messages, context, consumer.getConnectTimeoutMills());
    }

    /**
     * The offset the next pull from the queue sends (see the class comment).
     */
    private MessageOffset getPullOffset(TopicBrokerInfo tb) {
        PullType pullType = getPullType();
        // No pull type is handled as PullContinue.
        if (pullType == null) {
            pullType = PullType.PullContinue;
        }
        switch (pullType) {
            case PullOffset:
                MessageOffset stored = offsetStore.readOffset(tb);
                if (stored != null) {
                    return stored;
                }
                return PullFromWhere.RemoteOffset == consumer.getPullFromWhere()
                        ? new MessageOffset(-2L, 0L) : new MessageOffset(0L, 0L);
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
     * The allocated queues in pull order: starting at the roll position, which ROUND_ROBIN moves on
     * at every call and STICKY only when a pull fails. Queues are looked up first if none is
     * allocated yet (a topic may be created after start).
     */
    private List<TopicBrokerInfo> orderedQueues() {
        // Every pull made while nothing is allocated does a name server lookup first.
        if (processQueueTable.isEmpty() && !subscriptionInner.isEmpty()) {
            refreshTopicSubscribeInfo();
        }
        List<TopicBrokerInfo> queues = new ArrayList<>(processQueueTable.keySet());
        if (queues.isEmpty()) {
            return queues;
        }
        queues.sort(ConsumerCommon.QUEUE_ORDER);
        // STICKY reads the position without moving it; ROUND_ROBIN moves it on at every call.
        int position = rollPolicy == NodeRollPolicy.STICKY ? rollIndex.get() : rollIndex.getAndIncrement();
        // With queues [q0, q1, q2] and position 4, floorMod gives 1 and the order is [q1, q2, q0].
        // floorMod stays non-negative after the counter overflows.
        Collections.rotate(queues, -Math.floorMod(position, queues.size()));
        return queues;
    }

    private void onPullFailed(TopicBrokerInfo tb, Throwable e) {
        log.warn("consumer [{}] pull from {} failed: {}", getConsumerId(), tb, e.toString());
        if (rollPolicy == NodeRollPolicy.STICKY) {
            rollIndex.incrementAndGet();
        }
    }

    /**
     * Result of a pull when no queue is known for the subscribed topics: no message, after waiting
     * suspendTimeout ms as a broker would.
     */
    private PullResult noQueueResult(long suspendTimeout) {
        // An empty subscription is an error here, not an empty result.
        if (subscriptionInner.isEmpty()) {
            throw new TLQClientException("The subscription information cannot be empty! ", null);
        }
        log.warn("consumer [{}] has no broker queue for topics {}", getConsumerId(), subscriptionInner.keySet());
        if (suspendTimeout > 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(suspendTimeout);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the flag is restored and NO_NEW_MSG is still
                // returned.
                Thread.currentThread().interrupt();
            }
        }
        return new PullResult(PullStatus.NO_NEW_MSG);
    }

    /**
     * Looks the routes of the subscribed topics up and reallocates; failures are logged.
     */
    private void refreshTopicSubscribeInfo() {
        TLQClientInstance factory = this.mQClientFactory;
        if (factory == null || subscriptionInner.isEmpty()) {
            return;
        }
        try {
            topicSubscribeInfoTable.putAll(factory.getTopicBrokerInfo(subscriptionInner, getDomain(), getPutGet(),
                    getConsumerId(), getConsumerGroupName()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("consumer [{}] route lookup interrupted", getConsumerId());
        } catch (Exception e) {
            log.warn("consumer [{}] route lookup of topics {} failed: {}", getConsumerId(), subscriptionInner.keySet(), e.toString());
        }
        // Runs even when the lookup failed, using the routes known before.
        doRebalance();
    }

    /**
     * Registers the consumer with the broker of the queue by a heartbeat (once per broker).
     */
    private void registerToBroker(TopicBrokerInfo tb) throws Exception {
        if (!mQClientFactory.consumerRegisterToBroker(tb, this)) {
            throw new TLQClientException("consumer [" + getConsumerId() + "] register broker [" + tb + "] fail !", null);
        }
    }

    private TopicBrokerInfo selectedBroker(BrokerSelector brokerSelector) {
        if (brokerSelector == null || brokerSelector.getTopicBrokerInfo() == null) {
            throw new TLQClientException("The broker selector names no broker!", null).setResponseCode(11005);
        }
        return brokerSelector.getTopicBrokerInfo();
    }

    private boolean allTopicsHaveQueues(Map<String, Set<TopicBrokerInfo>> result) {
        for (String topic : subscriptionInner.keySet()) {
            Set<TopicBrokerInfo> queues = result.get(topic);
            if (queues == null || queues.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void isRunning() {
        if (this.serviceState != ServiceState.RUNNING) {
            throw new TLQClientException("The consumer is not in running status, " + this.serviceState, null);
        }
    }

    private static TLQClientException toClientException(String message, Exception e) {
        if (e instanceof InterruptedException) {
            // The interrupt flag is restored before the exception is wrapped.
            Thread.currentThread().interrupt();
        }
        if (e instanceof TLQClientException) {
            // Passed through as is, so its message and response code stay unchanged.
            return (TLQClientException) e;
        }
        TLQClientException clientException = new TLQClientException(message + ": " + e.getMessage(), e);
        if (e instanceof TLQBrokerException) {
            // The broker's response code is carried over to the wrapping exception.
            clientException.setResponseCode(((TLQBrokerException) e).getResponseCode());
        }
        return clientException;
    }

    @Override
    public CopyOnWriteArrayList<ConsumeMessageHook> getConsumeMessageHookList() {
        return consumeMessageHookList;
    }
}
