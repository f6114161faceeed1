/*
 * Keeps the consumer's settings and forwards every operation to the TLQPullConsumerImpl built in
 * the constructor. That impl reads the settings back at each call through getters such as
 * getAutoCommit, getPullTimeoutMs and getSubscribeType. Overloads without a selector pass a null
 * queue, so the impl picks one. Selector overloads resolve their queue with selected first.
 * Overloads without a timeout use getPullTimeoutMs at call time.
 */
package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadCallback;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.ITLQPullConsumer;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.QueryGroupProgressResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.listener.TopicBrokerListener;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.utils.MessageIdUtils;

import java.io.IOException;
import java.util.Set;

/**
 * Pull consumer: holds the settings (it is the ClientConfig of its client instance) and hands
 * every call to its {@link TLQPullConsumerImpl}.
 * <ul>
 *     <li>one subscribed topic (subscribe, or subscribeBySql), then start();</li>
 *     <li>pullMessage(PullType, offset, n): PullContinue goes on from the group's offset on the broker,
 *     PullOffset from the given offset, PullLatest from the latest message, PullEndContinue from the
 *     end; without a selector the broker queues of the topic are taken in turn (see
 *     setPullNodeRollPolicy);</li>
 *     <li>autoCommit (default on): the pulled messages are committed for the group (synchronous pulls
 *     ask the broker to commit, asynchronous pulls are acknowledged by the client before the callback
 *     runs); when off, commit with consumerCommitAck or acknowledge.</li>
 * </ul>
 */
public class TLQPullConsumer extends ClientConfig implements ITLQPullConsumer {

    /**
     * Consumer side of a topic route (0 is the producer side).
     */
    private static final int PUT_GET_CONSUMER = 1;
    /**
     * 1024 * 1024 = 1,048,576; getRecvBufSize always returns this, since no field or setter can
     * change it.
     */
    private static final int DEFAULT_RECV_BUF_SIZE = 1024 * 1024;
    /**
     * 1000 * 10 = 10,000 ms, which is 10 seconds, the starting value of pullTimeoutMs.
     */
    private static final long DEFAULT_PULL_TIMEOUT_MS = 1000 * 10;

    /**
     * Not final: the impl reads it through getConsumerGroupName on every progress query, so
     * setConsumerGroup after start changes the group those later queries name.
     */
    private String consumerGroup;
    /**
     * Drawn once per instance from MessageIdUtils.getRandomUUID(16) and never reassigned; the impl
     * stamps it on pull results and in its log lines.
     */
    private final String consumerId;
    private long pullTimeoutMs = DEFAULT_PULL_TIMEOUT_MS;
    /**
     * Volatile so that a change made on one thread reaches pulls running on others; while it is
     * true, acknowledge returns without sending anything.
     */
    private volatile boolean autoCommit = true;
    private volatile ModeType modeType = ModeType.TOPIC;
    private volatile SubscribeType subscribeType = SubscribeType.TAG;

    /**
     * Built in the constructor from this; the impl's constructor only stores the reference, so no
     * setting is read before this object is fully initialised. transient keeps it out of Java
     * serialization.
     */
    protected final transient TLQPullConsumerImpl defaultMQPullConsumerImpl;

    public TLQPullConsumer(final String consumerGroup) {
        this.consumerGroup = consumerGroup;
        this.consumerId = MessageIdUtils.getRandomUUID(16);
        this.defaultMQPullConsumerImpl = new TLQPullConsumerImpl(this);
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public long getPullTimeoutMs() {
        return pullTimeoutMs;
    }

    public void setPullTimeoutMs(long pullTimeoutMs) {
        this.pullTimeoutMs = pullTimeoutMs;
    }

    public TLQPullConsumerImpl getDefaultMQPullConsumerImpl() {
        return defaultMQPullConsumerImpl;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public int getPutGet() {
        return PUT_GET_CONSUMER;
    }

    public int getRecvBufSize() {
        return DEFAULT_RECV_BUF_SIZE;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public SubscribeType getSubscribeType() {
        return subscribeType;
    }

    public void setSubscribeType(SubscribeType subscribeType) {
        this.subscribeType = subscribeType;
    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * Before it registers the client, enables trace and (for TCP) looks up the subscribed topic's
     * broker queues, the impl first passes the XML read from getConfigPath to resetClientConfig
     * when that path is non-empty.
     */
    @Override
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        this.defaultMQPullConsumerImpl.start();
    }

    @Override
    public void shutdown() {
        this.defaultMQPullConsumerImpl.shutdown();
    }

    @Override
    public void subscribe(String topic) throws TLQClientException {
        this.defaultMQPullConsumerImpl.subscribe(topic);
    }

    /**
     * The impl refuses an empty expression or a pattern topic, and it compiles the SQL before
     * subscribing, so a syntax error leaves no subscription behind.
     */
    @Override
    public void subscribeBySql(String topic, String fullSql) throws TLQClientException {
        this.defaultMQPullConsumerImpl.subscribeBySql(topic, fullSql);
    }

    @Override
    public PullResult pullMessage(PullType pullType, long offset, int maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // The null queue makes the impl pick one with chooseBroker: under ROUND_ROBIN, with queues
        // A, B, C sorted by topic and broker id, successive calls go A, B, C, A.
        return this.defaultMQPullConsumerImpl.pullMessage(null, pullType, offset, maxNums, getPullTimeoutMs());
    }

    @Override
    public PullResult pullMessage(PullType pullType, long offset, int maxNums, long timeoutMillis)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQPullConsumerImpl.pullMessage(null, pullType, offset, maxNums, timeoutMillis);
    }

    /**
     * With autoCommit on, the impl acks found messages before the callback, and if that ack throws
     * it only logs it; a null callback is refused before any request.
     */
    @Override
    public void pullMessage(PullType pullType, long offset, int maxNums, PullCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.defaultMQPullConsumerImpl.pullMessage(null, pullType, offset, maxNums, callback, getPullTimeoutMs());
    }

    @Override
    public void pullMessage(PullType pullType, long offset, int maxNums, PullCallback callback, long timeoutMillis)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.defaultMQPullConsumerImpl.pullMessage(null, pullType, offset, maxNums, callback, timeoutMillis);
    }

    /**
     * The impl narrows maxNums with an int cast, so for example 4294967297 becomes 1; when no
     * exception comes back, the returned DownloadResult is a new empty one.
     */
    @Deprecated
    @Override
    public DownloadResult pullFileMessage(String fileName, PullType pullType, long offset, long maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.defaultMQPullConsumerImpl.pullFileMessage(null, fileName, pullType, offset, maxNums);
    }

    @Deprecated
    @Override
    public void pullFileMessage(String fileName, PullType pullType, long offset, long maxNums, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.defaultMQPullConsumerImpl.pullFileMessage(null, fileName, pullType, offset, maxNums, callback);
    }

    @Override
    public void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo sendBroker) throws InterruptedException, TLQClientException {
        this.defaultMQPullConsumerImpl.consumerCommitAck(consumerAck, sendBroker);
    }

    @Override
    public PullResult pullMessage(BrokerSelector brokerSelector, PullType pullType, long offset, int maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        // A failed pull on the named queue still advances the STICKY index that later unselected
        // pulls use.
        return this.defaultMQPullConsumerImpl.pullMessage(selected(brokerSelector), pullType, offset, maxNums, getPullTimeoutMs());
    }

    @Override
    public PullResult pullMessage(BrokerSelector brokerSelector, PullType pullType, long offset, int maxNums, long timeoutMillis)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        return this.defaultMQPullConsumerImpl.pullMessage(selected(brokerSelector), pullType, offset, maxNums, timeoutMillis);
    }

    @Override
    public void pullMessage(BrokerSelector brokerSelector, PullType pullType, long offset, int maxNums, PullCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.defaultMQPullConsumerImpl.pullMessage(selected(brokerSelector), pullType, offset, maxNums, callback, getPullTimeoutMs());
    }

    @Override
    public void pullMessage(BrokerSelector brokerSelector, PullType pullType, long offset, int maxNums, PullCallback callback,
                            long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
        this.defaultMQPullConsumerImpl.pullMessage(selected(brokerSelector), pullType, offset, maxNums, callback, timeoutMillis);
    }

    @Deprecated
    @Override
    public DownloadResult pullFileMessage(BrokerSelector brokerSelector, String fileName, PullType pullType, long offset, long maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.defaultMQPullConsumerImpl.pullFileMessage(selected(brokerSelector), fileName, pullType, offset, maxNums);
    }

    @Deprecated
    @Override
    public void pullFileMessage(BrokerSelector brokerSelector, String fileName, PullType pullType, long offset, long maxNums,
                                DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException {
        this.defaultMQPullConsumerImpl.pullFileMessage(selected(brokerSelector), fileName, pullType, offset, maxNums, callback);
    }

    /**
     * The impl asks once per distinct address, domain and topic among the known queues. It looks
     * the queues up first when none are known, and fails with response code 11005 if there are
     * still none.
     */
    @Override
    public Set<QueryGroupProgressResult> getConsumerProgress() throws InterruptedException, RemotingConnectException,
            RemotingTimeoutException, RemotingSendRequestException, TLQClientException, TLQBrokerException {
        return this.defaultMQPullConsumerImpl.getConsumerProgress();
    }

    @Override
    public void registerTopicBrokerListener(String topic, TopicBrokerListener listener) {
        // A second listener for the same topic replaces the first. If the topic's queues are
        // already known, the new listener is called at once, and any exception it throws is
        // logged, not rethrown.
        this.defaultMQPullConsumerImpl.registerTopicBrokerListener(topic, listener);
    }

    @Override
    public MessageOffset fetchConsumeOffset(TopicBrokerInfo topicBrokerInfo, boolean fromStore) throws TLQClientException {
        // With fromStore, the broker's committed offset plus one is stored locally and returned
        // (41 gives 42), and a negative committed offset gives null. Without fromStore, only the
        // local store is read; a found pull sets it to the batch's highest offset plus one.
        return this.defaultMQPullConsumerImpl.fetchConsumeOffset(topicBrokerInfo, fromStore);
    }

    @Override
    public void updateConsumeOffset(TopicBrokerInfo topicBrokerInfo, MessageOffset msgOffset) throws TLQClientException {
        this.defaultMQPullConsumerImpl.updateConsumeOffset(topicBrokerInfo, msgOffset);
    }

    @Override
    public void acknowledge(Message message) throws TLQClientException, InterruptedException {
        // The impl takes the first sorted known queue that matches the message's topic and, when
        // one is set, its broker name, and throws if none matches.
        this.defaultMQPullConsumerImpl.acknowledge(message);
    }

    @Override
    public void setPullNodeRollPolicy(NodeRollPolicy nodeRollPolicy) {
        // A null policy is ignored and the current one kept; STICKY holds the queue index until a
        // pull fails, while ROUND_ROBIN advances it on every unselected pull.
        this.defaultMQPullConsumerImpl.setPullNodeRollPolicy(nodeRollPolicy);
    }

    @Override
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Each call looks the routes up again before answering, and the result is a new set
        // merging the queues of every topic in the impl's table.
        return this.defaultMQPullConsumerImpl.getTopicBrokerInfoList();
    }

    private static TopicBrokerInfo selected(BrokerSelector brokerSelector) throws TLQClientException {
        // Rejects both a null selector and a selector without a queue, so the selector overloads
        // never hand the impl a null queue and never fall back to chooseBroker.
        if (brokerSelector == null || brokerSelector.getTopicBrokerInfo() == null) {
            throw new TLQClientException("brokerSelector must name a broker queue", null);
        }
        return brokerSelector.getTopicBrokerInfo();
    }
}
