package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.config.XmlUtils;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullFileCallback;
import com.pelbevia.client.consumer.PullFileResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.QueryGroupProgressResult;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SqlFilter;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.listener.TopicBrokerListener;
import com.pelbevia.client.consumer.rebalance.AllocateShareAll;
import com.pelbevia.client.consumer.store.LocalOffsetStore;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.high.consumer.TLQHighLevelConsumerAbstract;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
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
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Works for TLQPullConsumer (which holds the settings, being the ClientConfig).
 * <ul>
 *     <li>start: TLQHighLevelConsumerAbstract.start (client instance, registration, heartbeat), then the
 *     broker queues of the subscribed topic are looked up (cmd 1) and kept; route refreshes of the
 *     client instance update them and tell the TopicBrokerListener of the topic when they change.</li>
 *     <li>pulls (cmd 2034): the offset sent is -1 for PullContinue, -2 PullLatest, -3 PullEndContinue,
 *     or the given offset for PullOffset. The consumer is registered with the broker (heartbeat) before
 *     its first pull there. Synchronous pulls go through PullAPIWrapper.pullMessageKernelImpl, asking the
 *     broker to commit when autoCommit is on; asynchronous pulls go through pullMessageASync, and with
 *     autoCommit on the found messages are acknowledged (cmd 2036) before the caller's callback runs.</li>
 *     <li>offsets: after each pull that found messages the local offset store holds the next offset of
 *     that broker queue (fetchConsumeOffset(tb, false)); fetchConsumeOffset(tb, true) asks the broker for
 *     the group's progress (cmd 2039).</li>
 *     <li>trace: start calls enableTrace; the consume hooks run before and after found messages are
 *     handed to the caller (returned or given to the callback) and after the client acknowledges them
 *     (cmd 2036).</li>
 * </ul>
 */
@SuppressWarnings("deprecation")
public class TLQPullConsumerImpl extends TLQHighLevelConsumerAbstract implements TLQConsumerPullInner {
    private static final Logger log = LoggerFactory.getLogger(TLQPullConsumerImpl.class);

    /**
     * Sorting by topic and broker unique id gives the same order on every call. The roll index
     * points into this list, so an order that moved between calls would skip or repeat queues.
     */
    private static final Comparator<TopicBrokerInfo> QUEUE_ORDER = Comparator.comparing(TLQPullConsumerImpl::queueKey);

    private final TLQPullConsumer consumer;
    /**
     * Returned by getAllocateStrategy. doRebalance allocates nothing, so a pull may go to any
     * queue of the topic.
     */
    private final AllocateMessageQueueStrategy allocateStrategy = new AllocateShareAll();
    /**
     * In memory only, so offsets do not survive a restart; persistConsumerOffset writes nothing.
     */
    private final OffsetStore offsetStore = new LocalOffsetStore();
    /**
     * topic -> broker queues of the topic, from the latest route lookup
     */
    private final ConcurrentMap<String, Set<TopicBrokerInfo>> topicBrokerTable = new ConcurrentHashMap<>();
    /**
     * topic -> listener. There is one listener per topic, and a later registration replaces the
     * earlier one.
     */
    private final ConcurrentMap<String, TopicBrokerListener> topicBrokerListeners = new ConcurrentHashMap<>();
    /**
     * Grows with every ROUND_ROBIN pick and may wrap to negative. chooseBroker handles that with
     * Math.abs of the remainder.
     */
    private final AtomicInteger rollIndex = new AtomicInteger(0);
    private volatile NodeRollPolicy rollPolicy = NodeRollPolicy.ROUND_ROBIN;
    private volatile ConsumeModel consumeModel = ConsumeModel.CLUSTERING;
    /**
     * Pull type of the request being built on this thread (the pull flags depend on it); otherwise the
     * last one used, which the heartbeat reports.
     */
    private final ThreadLocal<PullType> callPullType = new ThreadLocal<>();
    /**
     * Written for every non-null pull type. getPullType falls back to it when the calling thread
     * has no request in progress, e.g. for the heartbeat.
     */
    private volatile PullType lastPullType = PullType.PullContinue;
    /**
     * Set by enableTrace at start when the name server turns message trace on; null otherwise.
     */
    private volatile AsyncTraceDispatcher traceDispatcher;
    /**
     * Copy-on-write, because hooks are read by pulls on other threads while shutdown removes the
     * trace hook with removeIf.
     */
    private final CopyOnWriteArrayList<ConsumeMessageHook> consumeMessageHookList = new CopyOnWriteArrayList<>();

    public TLQPullConsumerImpl(TLQPullConsumer consumer) {
        this.consumer = consumer;
    }

    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // The config file is applied first, so super.start already uses the settings from it.
        if (!Validators.isEmpty(consumer.getConfigPath())) {
            consumer.resetClientConfig(XmlUtils.readConfigXMLToDir(consumer));
        }
        // Starts the client instance, registration and heartbeat. enableTrace and the route lookup
        // below use mQClientFactory from it.
        super.start(consumer, this);
        this.traceDispatcher = enableTrace(mQClientFactory, consumer.getConnectTimeoutMills());
        // Routes are looked up at start only over TCP. Otherwise the first pull looks them up,
        // through subscribedQueues.
        if (ProtocolType.TCP == getProtocolType()) {
            refreshTopicBrokerInfo();
        }
    }

    public void shutdown() {
        if (traceDispatcher != null) {
            // Snapshot of the volatile field, which is set to null below. The hook filter must
            // compare against the instance being shut down.
            final AsyncTraceDispatcher dispatcher = traceDispatcher;
            // Removes only the trace hook of this dispatcher; other hooks stay registered.
            consumeMessageHookList.removeIf(hook -> hook instanceof ConsumeMessageTraceHookImpl
                    && ((ConsumeMessageTraceHookImpl) hook).getTraceDispatcher() == dispatcher);
            dispatcher.shutdown();
            traceDispatcher = null;
        }
        super.shutdown(this);
    }

    /**
     * Subscribes to the topic with an SQL expression over the messages' user properties, e.g.
     * {@code a > 1}. The expression is parsed here (an invalid one is refused with the parser's
     * message). Neither the pull request nor the heartbeat carries it, so the broker hands out every
     * message of the topic and the client filters: every pull (sync, async, by offset) drops the
     * messages that do not match and acknowledges their offsets, so they are not delivered again.
     */
    public synchronized void subscribeBySql(String topic, String fullSql) throws TLQClientException {
        if (Validators.isEmpty(fullSql)) {
            throw new TLQClientException("The sql expression cannot be empty!", null);
        }
        // A sql subscription must name a single plain topic, because the filter is attached to one
        // subscription entry by topic name below.
        if (Validators.checkTopicIsRegex(topic)) {
            throw new TLQClientException("A sql subscription needs a plain topic, not a pattern: " + topic, null);
        }
        // Parsed before subscribing, so an invalid expression leaves no subscription behind.
        SqlFilter sqlFilter = SqlFilter.compile(fullSql);
        subscribe(topic);
        // Relies on subscribe(topic) having stored the entry under the same topic key. The entry
        // is turned into an SQL subscription in place.
        SubscriptionData subscriptionData = subscriptionInner.get(topic);
        subscriptionData.setSubString(fullSql);
        subscriptionData.setExpressionType(SubscribeType.SQL.name());
        subscriptionData.setSqlFilter(sqlFilter);
        // Consumer-wide: once any topic is subscribed by SQL, getSubscribeType reports SQL.
        consumer.setSubscribeType(SubscribeType.SQL);
    }

    /**
     * Synchronous pull from the given broker queue, or when tb is null from the next queue of the
     * subscribed topic.
     */
    public PullResult pullMessage(TopicBrokerInfo tb, PullType pullType, long offset, int maxNums, long timeoutMillis)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // Every check runs before a queue is chosen, so a rejected call does not move the
        // round-robin index.
        isRunning();
        Validators.checkConsumerPullMode(this);
        Validators.checkConsumerModeType(this, pullType);
        int pullNum = Validators.checkPullMaxNums(this, maxNums);
        // Unless the pull is PullOffset, the consume-queue value is the pull mode (-1, -2 or -3),
        // not a position.
        MessageOffset messageOffset = new MessageOffset(getConsumerOffset(pullType, offset), 0L);
        TopicBrokerInfo brokerInfo = tb != null ? tb : chooseBroker();
        PullResult pullResult;
        try {
            // The consumer is registered (heartbeat) with this broker before pulling. A failed
            // registration surfaces as RemotingTooMuchRequestException and counts as a failed
            // pull.
            registerToBroker(brokerInfo);
            // Set right before the request is built and cleared in finally, so the thread keeps no
            // pull type after the call.
            setCallPullType(pullType);
            try {
                pullResult = this.pullAPIWrapper.pullMessageKernelImpl(brokerInfo, messageOffset, mQClientFactory.getClientId(),
                        this, pullNum, timeoutMillis, CommunicationMode.SYNC, null);
            } finally {
                callPullType.remove();
            }
        } catch (TLQClientException | RemotingException | TLQBrokerException | InterruptedException e) {
            onPullFailed(brokerInfo);
            throw e;
        }
        // Runs only after a successful pull. The offset store and the message fields are updated
        // before the result is traced and returned.
        processPullResult(pullResult, brokerInfo);
        ConsumerCommon.traceHandedOver(this, brokerInfo, pullResult, mQClientFactory);
        return pullResult;
    }

    /**
     * Asynchronous pull from the given broker queue (or the next queue of the subscribed topic); the
     * result goes to the callback.
     */
    public void pullMessage(TopicBrokerInfo tb, PullType pullType, long offset, int maxNums, final PullCallback pullCallback,
                            long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        isRunning();
        // Checked before a queue is chosen, so a null callback leaves the roll index untouched.
        if (pullCallback == null) {
            throw new TLQClientException("pullCallback is null", null);
        }
        int pullNum = Validators.checkPullMaxNums(this, maxNums);
        final TopicBrokerInfo brokerInfo = tb != null ? tb : chooseBroker();
        // The request is built on this thread inside pullMessageASync. The callback thread does
        // not see this value.
        setCallPullType(pullType);
        try {
            // Wrapped so the result is processed, and acknowledged under autoCommit, before the
            // caller's callback sees it.
            pullMessageASync(pullType, offset, brokerInfo, this, pullNum, wrapCallback(brokerInfo, pullCallback), timeoutMillis);
        } catch (TLQClientException | RemotingException | TLQBrokerException | InterruptedException e) {
            onPullFailed(brokerInfo);
            throw e;
        } finally {
            // Cleared once the request is sent, not when the reply arrives.
            callPullType.remove();
        }
    }

    /**
     * Deprecated file pull: sent as a pull (cmd 2034) whose file response the client does not read, so
     * it ends in the exception of TLQClientAPIImpl.pullFileMessage.
     */
    @Deprecated
    public DownloadResult pullFileMessage(TopicBrokerInfo tb, String fileName, PullType pullType, long offset, long maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        isRunning();
        TopicBrokerInfo brokerInfo = tb != null ? tb : chooseBroker();
        MessageOffset messageOffset = new MessageOffset(getConsumerOffset(pullType, offset), 0L);
        log.info("the consumer [{}] pulls file [{}] from {}", getConsumerId(), fileName, brokerInfo);
        // (int) keeps the low 32 bits: 4294967297 becomes 1, and 2147483648 becomes -2147483648.
        this.pullAPIWrapper.pullFileMessageKernelImpl(brokerInfo, mQClientFactory.getClientId(), this, (int) maxNums,
                messageOffset, getPullTimeoutMs(), CommunicationMode.SYNC, null);
        return new DownloadResult();
    }

    @Deprecated
    public void pullFileMessage(TopicBrokerInfo tb, String fileName, PullType pullType, long offset, long maxNums,
                                final DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        isRunning();
        if (callback == null) {
            throw new TLQClientException("downloadCallback is null", null);
        }
        TopicBrokerInfo brokerInfo = tb != null ? tb : chooseBroker();
        MessageOffset messageOffset = new MessageOffset(getConsumerOffset(pullType, offset), 0L);
        log.info("the consumer [{}] pulls file [{}] from {}", getConsumerId(), fileName, brokerInfo);
        this.pullAPIWrapper.pullFileMessageKernelImpl(brokerInfo, mQClientFactory.getClientId(), this, (int) maxNums,
                messageOffset, getPullTimeoutMs(), CommunicationMode.ASYNC, new PullFileCallback() {
                    @Override
                    public void onSuccess(PullFileResult pullFileResult) {
                        // Only an empty DownloadResult is passed on; nothing from pullFileResult
                        // reaches the caller.
                        callback.onSuccess(new DownloadResult());
                    }

                    @Override
                    public void onException(Throwable e) {
                        callback.onException(e);
                    }
                });
    }

    /**
     * Progress of this consumer's group (cmd 2039) on every broker of the subscribed topic, one result
     * per broker.
     */
    public Set<QueryGroupProgressResult> getConsumerProgress() throws InterruptedException, RemotingConnectException,
            RemotingTimeoutException, RemotingSendRequestException, TLQClientException, TLQBrokerException {
        isRunning();
        Set<QueryGroupProgressResult> results = new LinkedHashSet<>();
        // Keyed by address/domain/topic, so queues on one broker share one progress query. For
        // example, three queues on two brokers give two results.
        Set<String> asked = new HashSet<>();
        // May look the routes up once, and throws error 11005 when the topic still has no queue.
        for (TopicBrokerInfo tb : subscribedQueues()) {
            String addr = mQClientFactory.getAddr(tb);
            if (asked.add(addr + "/" + ConsumerCommon.domainOf(this, tb) + "/" + ConsumerCommon.topicOf(tb))) {
                results.add(queryProgress(tb));
            }
        }
        return results;
    }

    /**
     * Registers the listener of the topic (replacing an earlier one); when the topic's broker queues are
     * already known it is told them at once.
     */
    public void registerTopicBrokerListener(String topic, TopicBrokerListener listener) {
        if (topic == null || listener == null) {
            throw new TLQClientException("topic and listener cannot be null", null);
        }
        // Stored before the table is read. A route update racing with this call still reaches the
        // listener, at worst twice.
        this.topicBrokerListeners.put(topic, listener);
        Set<TopicBrokerInfo> known = this.topicBrokerTable.get(topic);
        if (known != null) {
            notifyListener(topic, known);
        }
    }

    /**
     * The next offset to pull from the queue: with fromStore the group's progress on the broker
     * (committed offset + 1; null when the group has committed nothing), which is then kept locally;
     * otherwise the local offset store (null until a pull from the queue found messages or the offset
     * was set with updateConsumeOffset).
     */
    public MessageOffset fetchConsumeOffset(TopicBrokerInfo tb, boolean fromStore) throws TLQClientException {
        if (tb == null) {
            throw new TLQClientException("topicBrokerInfo is null", null);
        }
        // The local read needs no running client, so isRunning guards only the broker query.
        if (!fromStore) {
            return offsetStore.readOffset(tb);
        }
        isRunning();
        QueryGroupProgressResult progress;
        try {
            progress = queryProgress(tb);
        } catch (InterruptedException | RemotingException | TLQBrokerException e) {
            throw new TLQClientException("fetch consume offset of " + tb + " failed", e);
        }
        // Negative means the group has committed nothing on this queue.
        if (progress.getConsumerOffset() < 0) {
            return null;
        }
        // The next offset is the committed offset + 1: committed 41 gives 42. The raft entry index
        // is not known here and is set to 0.
        MessageOffset offset = new MessageOffset(progress.getConsumerOffset() + 1, 0L);
        offsetStore.updateOffset(tb, offset, false);
        return offset;
    }

    /**
     * Sets the locally kept next offset of the queue.
     */
    public void updateConsumeOffset(TopicBrokerInfo tb, MessageOffset msgOffset) throws TLQClientException {
        if (tb == null || msgOffset == null) {
            throw new TLQClientException("topicBrokerInfo and offset cannot be null", null);
        }
        offsetStore.updateOffset(tb, msgOffset, false);
    }

    /**
     * Commits one pulled message (cmd 2036) to the broker queue it came from. With autoCommit on the
     * message is committed already, so nothing is sent.
     */
    public void acknowledge(Message message) throws TLQClientException, InterruptedException {
        isRunning();
        // Checked before autoCommit, so a message that was not pulled is refused in both modes.
        if (!(message instanceof MessageExt)) {
            throw new TLQClientException("only a pulled message can be acknowledged", null);
        }
        if (autoCommit()) {
            return;
        }
        MessageExt messageExt = (MessageExt) message;
        // Found among the known queues by topic and broker name. A message without a broker name
        // takes the first queue of its topic in QUEUE_ORDER.
        TopicBrokerInfo tb = queueOf(messageExt);
        if (tb == null) {
            throw new TLQClientException("the broker queue of message [" + messageExt.getMsgidOffset() + "] is not known", null);
        }
        ackMessages(tb, Collections.singletonList(messageExt));
    }

    public void setPullNodeRollPolicy(NodeRollPolicy nodeRollPolicy) {
        if (nodeRollPolicy != null) {
            this.rollPolicy = nodeRollPolicy;
        }
    }

    /**
     * Looks the broker queues of the subscribed topic up on the name server.
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Always asks the name server. The result is the union of the queues of every topic in the
        // table.
        refreshTopicBrokerInfo();
        Set<TopicBrokerInfo> result = new HashSet<>();
        for (Set<TopicBrokerInfo> set : topicBrokerTable.values()) {
            result.addAll(set);
        }
        return result;
    }

    // ---------------------------------------------------------------- TLQConsumerInner

    /**
     * Nothing to allocate: the caller (or the roll policy) picks the broker queue of each pull.
     */
    @Override
    public void doRebalance() {
    }

    @Override
    public String getConsumerGroupName() {
        return consumer.getConsumerGroup();
    }

    @Override
    public int getPutGet() {
        return consumer.getPutGet();
    }

    @Override
    public String getConsumerId() {
        return consumer.getConsumerId();
    }

    @Override
    public String getClientId() {
        // Read once, so the check and the use see the same instance. Before start there is none,
        // and the configured client id is used.
        TLQClientInstance factory = this.mQClientFactory;
        return factory != null ? factory.getClientId() : consumer.getClientId();
    }

    @Deprecated
    @Override
    public ModeType getModeType() {
        return consumer.getModeType();
    }

    @Override
    public String getDomain() {
        return consumer.getDomain();
    }

    @Override
    public PullType getPullType() {
        // The thread building a request sees its own pull type. Other threads see the last pull
        // type used by any pull.
        PullType pullType = callPullType.get();
        return pullType != null ? pullType : lastPullType;
    }

    @Override
    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return allocateStrategy;
    }

    @Override
    public boolean isAutoAck() {
        return consumer.getAutoCommit();
    }

    @Override
    public String getClusterName() {
        return consumer.getCluster();
    }

    @Override
    public int getRecvBufSize() {
        return consumer.getRecvBufSize();
    }

    @Override
    public SubscribeType getSubscribeType() {
        return consumer.getSubscribeType();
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
        return consumeModel;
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
     * Called with every route refresh of a subscribed topic.
     */
    @Override
    public void updateTopicSubscribeInfo(TopicMapping topicMapping, Set<TopicBrokerInfo> topicBrokerInfo) {
        // Route refreshes for topics this consumer has not subscribed are ignored.
        if (topicMapping == null || topicMapping.getTopic() == null || !subscriptionInner.containsKey(topicMapping.getTopic())) {
            return;
        }
        updateTopicBrokers(topicMapping.getTopic(), topicBrokerInfo);
    }

    /**
     * True when the domain is this consumer's and a subscribed topic has no broker queues yet.
     */
    @Override
    public boolean isSubscribeTopicNeedUpdate(String domain) {
        // A null domain counts as this consumer's.
        if (domain != null && !domain.equals(getDomain())) {
            return false;
        }
        for (String topic : subscriptionInner.keySet()) {
            // A topic stored with an empty set counts as known, so it does not trigger an update.
            if (!topicBrokerTable.containsKey(topic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * No tag filter: the subscription takes every message of the topic.
     */
    @Override
    public List<String> getTagFilter() {
        return Collections.emptyList();
    }

    /**
     * The parsed expression of the SQL subscription (subscribeBySql); null for a plain subscription.
     */
    @Override
    public SqlFilter getSqlFilter() {
        // The first SQL filter found; with the single subscribed topic, that is its filter.
        for (SubscriptionData subscriptionData : subscriptionInner.values()) {
            if (subscriptionData.getSqlFilter() != null) {
                return subscriptionData.getSqlFilter();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- TLQConsumerPullInner

    /**
     * Whether the pulled messages are committed for the group without a consumerCommitAck.
     */
    @Override
    public boolean autoCommit() {
        return consumer.getAutoCommit();
    }

    @Override
    public long getPullTimeoutMs() {
        return consumer.getPullTimeoutMs();
    }

    @Override
    public void setBroadCasting() {
        // One-way: nothing here sets CLUSTERING back.
        this.consumeModel = ConsumeModel.BROADCASTING;
    }

    // ---------------------------------------------------------------- internals

    private void setCallPullType(PullType pullType) {
        // A null pull type changes neither value, so getPullType keeps returning the previous
        // lastPullType.
        if (pullType != null) {
            callPullType.set(pullType);
            lastPullType = pullType;
        }
    }

    private void refreshTopicBrokerInfo() throws TLQClientException, InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException {
        ConcurrentMap<String, Set<TopicBrokerInfo>> result = fetchSubscribeMessageQueues(getSubscriptionInner(), getDomain(),
                getModeType(), getPutGet(), getConsumerId(), getConsumerGroupName(), getSubscribeType());
        for (Map.Entry<String, Set<TopicBrokerInfo>> entry : result.entrySet()) {
            updateTopicBrokers(entry.getKey(), entry.getValue());
        }
    }

    private void updateTopicBrokers(String topic, Set<TopicBrokerInfo> brokers) {
        // Copied, so later changes to the caller's set do not alter the table. A null set is
        // stored as an empty set.
        Set<TopicBrokerInfo> now = brokers == null ? new HashSet<TopicBrokerInfo>() : new HashSet<>(brokers);
        Set<TopicBrokerInfo> before = topicBrokerTable.put(topic, now);
        // The first put (before is null) always counts as a change. Equality of the sets relies on
        // TopicBrokerInfo.equals and hashCode.
        if (!now.equals(before)) {
            log.info("the consumer [{}] broker queues of topic [{}]: {}", getConsumerId(), topic, now);
            notifyListener(topic, now);
        }
    }

    private void notifyListener(String topic, Set<TopicBrokerInfo> brokers) {
        TopicBrokerListener listener = topicBrokerListeners.get(topic);
        if (listener == null) {
            return;
        }
        try {
            // The listener gets a copy, so it cannot change the table's set. Its failures are
            // logged and never stop the route update.
            listener.onTopicBrokerChanged(topic, new HashSet<>(brokers));
        } catch (Throwable e) {
            log.warn("topicBrokerListener of topic [{}] failed", topic, e);
        }
    }

    /**
     * Broker queues of the subscribed topic in a fixed order; looked up when none is known yet.
     */
    private List<TopicBrokerInfo> subscribedQueues() throws TLQClientException, InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        List<TopicBrokerInfo> queues = knownQueues();
        // One lookup when nothing is known; if still empty, the caller gets error 11005.
        if (queues.isEmpty()) {
            refreshTopicBrokerInfo();
            queues = knownQueues();
        }
        if (queues.isEmpty()) {
            throw new TLQClientException("No broker queue is available for the subscribed topics "
                    + subscriptionInner.keySet(), null).setResponseCode(11005);
        }
        return queues;
    }

    private List<TopicBrokerInfo> knownQueues() {
        List<TopicBrokerInfo> queues = new ArrayList<>();
        for (String topic : subscriptionInner.keySet()) {
            Set<TopicBrokerInfo> set = topicBrokerTable.get(topic);
            if (set != null) {
                queues.addAll(set);
            }
        }
        queues.sort(QUEUE_ORDER);
        return queues;
    }

    /**
     * The queue of the next pull: ROUND_ROBIN moves on at every pull, STICKY stays until a pull fails.
     */
    private TopicBrokerInfo chooseBroker() throws TLQClientException, InterruptedException, RemotingException {
        List<TopicBrokerInfo> queues = subscribedQueues();
        // STICKY reads the index without moving it, so the same queue is used until onPullFailed
        // advances it. ROUND_ROBIN advances at every pick, even if that pull later fails.
        int index = rollPolicy == NodeRollPolicy.STICKY ? rollIndex.get() : rollIndex.getAndIncrement();
        // Index 7 with 3 queues gives 7 % 3 = 1, the second queue. After wrapping, -7 % 3 = -1,
        // and abs gives 1 as well.
        return queues.get(Math.abs(index % queues.size()));
    }

    private void onPullFailed(TopicBrokerInfo tb) {
        if (rollPolicy == NodeRollPolicy.STICKY) {
            // Only STICKY moves on a failure, because ROUND_ROBIN already moved when it picked.
            rollIndex.incrementAndGet();
        }
        log.warn("the consumer [{}] pull from {} failed", getConsumerId(), tb);
    }

    private void registerToBroker(TopicBrokerInfo tb) throws InterruptedException, RemotingException, TLQClientException {
        if (!this.mQClientFactory.consumerRegisterToBroker(tb, this)) {
            throw new RemotingTooMuchRequestException("consumer [" + getConsumerId() + "] register broker [" + tb + "] fail !");
        }
    }

    private QueryGroupProgressResult queryProgress(TopicBrokerInfo tb) throws InterruptedException, RemotingConnectException,
            RemotingTimeoutException, RemotingSendRequestException, TLQClientException, TLQBrokerException {
        return mQClientFactory.getMQClientAPIImpl().getConsumerProgress(mQClientFactory.getAddr(tb), ConsumerCommon.domainOf(this, tb), ConsumerCommon.topicOf(tb),
                getConsumerGroupName(), getPullTimeoutMs());
    }

    /**
     * Processes the result for this consumer (and commits it when autoCommit is on) before handing it
     * to the caller's callback.
     */
    private PullCallback wrapCallback(final TopicBrokerInfo tb, final PullCallback pullCallback) {
        return new PullCallback() {
            @Override
            public void onSuccess(PullResult pullResult) {
                try {
                    processPullResult(pullResult, tb);
                    // Acknowledges only a FOUND result under autoCommit. Errors from processing or
                    // the ack are logged, and the caller's callback still runs.
                    if (autoCommit() && pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND) {
                        ackMessages(tb, pullResult.getMsgFoundList());
                    }
                } catch (Exception e) {
                    log.error("the consumer [{}] ack exception", getConsumerId(), e);
                }
                // Handed over even when the ack failed, so the caller always gets the result.
                ConsumerCommon.handOver(TLQPullConsumerImpl.this, tb, pullResult, mQClientFactory, pullCallback);
            }

            @Override
            public void onException(Throwable e) {
                // A failed async pull advances a STICKY consumer, just like a failed sync pull.
                onPullFailed(tb);
                pullCallback.onException(e);
            }
        };
    }

    /**
     * Marks the result as this consumer's (consumer id, client id, group, domain, topic, broker queue),
     * and keeps the next offset of the queue in the offset store.
     */
    private void processPullResult(PullResult pullResult, TopicBrokerInfo tb) {
        if (pullResult == null) {
            return;
        }
        pullResult.setConsumerId(getConsumerId());
        pullResult.setMessageQueue(tb);
        this.pullAPIWrapper.processPullResult(pullResult, new ConsumerRelationInfo(subscriptionInner.keySet(),
                ConsumerCommon.domainOf(this, tb), getClientId(), getConsumerGroupName()), tb);
        if (pullResult.getPullStatus() == PullStatus.FOUND) {
            MessageOffset max = pullResult.getMaxBatchConsumeOffset();
            // The next offset is the highest consume-queue offset of the batch + 1: messages
            // 10..19 leave 20. The raft entry index comes from that last message.
            offsetStore.updateOffset(tb, new MessageOffset(max.getConsumequeueOffset() + 1, max.getRaftEntryIndex()), true);
            // Topic, domain and broker name come from the queue pulled. acknowledge later finds
            // the queue by topic and broker name.
            for (MessageExt messageExt : pullResult.getMsgFoundList()) {
                messageExt.setTopic(ConsumerCommon.topicOf(tb));
                messageExt.setDomain(ConsumerCommon.domainOf(this, tb));
                messageExt.setBrokerName(tb.getBrokerName());
            }
        } else if (pullResult.getPullStatus() == PullStatus.MSG_DELETED && pullResult.getMinConsumeOffset() != null) {
            offsetStore.updateOffset(tb, pullResult.getMinConsumeOffset(), true);
        }
    }

    /**
     * Sends the ack (cmd 2036) of the messages; with hooks the context gets the ack's request id and
     * goes to the ack hooks.
     */
    private void ackMessages(TopicBrokerInfo tb, List<MessageExt> messages) throws InterruptedException, TLQClientException {
        // An empty list sends nothing and builds no hook context.
        if (messages.isEmpty()) {
            return;
        }
        ConsumeMessageContext context = null;
        if (hasHook()) {
            context = ConsumerCommon.newConsumeMessageContext(this, tb, messages, mQClientFactory.getAddr(tb));
            // Marked successful before sending; submitAck gives it the ack's request id.
            context.setSuccess(true);
        }
        try {
            ConsumerCommon.submitAck(this, mQClientFactory, tb, messages, context, consumer.getConnectTimeoutMills());
        } catch (RemotingException | TLQBrokerException e) {
            throw new TLQClientException("consumer ack to broker [" + tb + "] failed", e);
        }
    }

    /**
     * The known broker queue a pulled message came from (by topic and broker name).
     */
    private TopicBrokerInfo queueOf(MessageExt messageExt) {
        for (TopicBrokerInfo tb : knownQueues()) {
            if (ConsumerCommon.topicOf(tb).equals(messageExt.getTopic())
                    && (messageExt.getBrokerName() == null || messageExt.getBrokerName().equals(tb.getBrokerName()))) {
                return tb;
            }
        }
        return null;
    }

    private static String queueKey(TopicBrokerInfo tb) {
        return ConsumerCommon.topicOf(tb) + "/" + tb.getBrokerUniqueId();
    }

    @Override
    public CopyOnWriteArrayList<ConsumeMessageHook> getConsumeMessageHookList() {
        return consumeMessageHookList;
    }
}
