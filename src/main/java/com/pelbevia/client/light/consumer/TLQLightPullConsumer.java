package com.pelbevia.client.light.consumer;

import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.DownloadResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.consumer.impl.TLQPullConsumerImpl;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.ProtocolType;

import java.io.IOException;
import java.util.Set;

/**
 * Light pull consumer (Deprecated), delegating to a {@link TLQPullConsumer}.
 *
 */
@Deprecated  //准备废除
public class TLQLightPullConsumer{

    protected final transient TLQPullConsumer defaultMQPullConsumer;

    /**
     * the default constructor will invoke the other constructor with the consumer group "DEFAULT_CONSUMER".
     */
    public TLQLightPullConsumer() {
        // Starts in group "DEFAULT_CONSUMER" unless the group is changed before start.
        this("DEFAULT_CONSUMER");
    }

    /**
     * the constructor of consumerGroup
     *
     * @param consumerGroup the consumer group.
     */
    public TLQLightPullConsumer(final String consumerGroup) {
        this.defaultMQPullConsumer = new TLQPullConsumer(consumerGroup);
        // Client type is fixed at construction, before any caller settings are applied.
        this.defaultMQPullConsumer.setClientType(ClientType.LIGHT);
    }

    /**
     * Get consumer group.
     *
     * @return the consumer group.
     */
    public String getConsumerGroup() {
        return this.defaultMQPullConsumer.getConsumerGroup();
    }

    /**
     * Set consumer group.
     *
     * @param consumerGroup the consumer group.
     */
    public void setConsumerGroup(String consumerGroup) {
        this.defaultMQPullConsumer.setConsumerGroup(consumerGroup);
    }

    /**
     * Get consumer pull timeout time in milliseconds
     *
     * @return the consumer pull timeout time in milliseconds.
     */
    public long getPullTimeoutMs() {
        return this.defaultMQPullConsumer.getPullTimeoutMs();
    }

    /**
     * Set consumer pull timeout time in milliseconds
     *
     * @param consumerPullTimeoutMillis Consumer pull timeout milliseconds.
     */
    public void setPullTimeoutMs(long consumerPullTimeoutMillis) {
        this.defaultMQPullConsumer.setPullTimeoutMs(consumerPullTimeoutMillis);
    }

    /**
     * start the consumer.
     *
     * @throws TLQClientException
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    public void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        this.defaultMQPullConsumer.start();
    }

    /**
     * get all the register broker info of manager list .
     *
     * @throws TLQClientException
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    public Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
       return this.defaultMQPullConsumer.getTopicBrokerInfoList();
    }

    /**
     * shutdown the consumer.
     */
    public void shutdown() {
        this.defaultMQPullConsumer.shutdown();
    }

    /**
     * Subscribes to the whole topic, with no filter expression.
     */
    public void subscribe(String topicName) throws TLQClientException {
        this.defaultMQPullConsumer.subscribe(topicName);
    }

    /**
     * subscribe message from the broker via the topic and sub expression. The SQL expression (e.g.
     * {@code a > 1}, over the messages' user properties) is applied in the client: pulls return only
     * the matching messages and acknowledge the others.
     *
     * @param topicName the topic name.
     * @param expression  the sub expression.
     * @throws TLQClientException when the expression is empty or cannot be parsed
     */
    public void subscribeBySql(String topicName, String expression) throws TLQClientException {
        this.defaultMQPullConsumer.subscribeBySql(topicName,expression);
    }



    /**
     * pull message from the broker via the pull type context.
     *
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    public PullResult pullMessage(PullType pullType,long consumerOffset,int maxNums) throws TLQClientException,
        RemotingException, TLQBrokerException, InterruptedException {
            return this.defaultMQPullConsumer.pullMessage(pullType,consumerOffset,maxNums);
    }

    /**
     * pull message from the broker via the pull type context.
     *
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    public PullResult pullMessage(PullType pullType,long consumerOffset,int maxNums,long timeout) throws TLQClientException,
        RemotingException, TLQBrokerException, InterruptedException {
            return this.defaultMQPullConsumer.pullMessage(pullType,consumerOffset,maxNums,timeout);
    }

    /**
     * pull file message from the broker via the pull type context into the given path.
     *
     * @throws TLQClientException
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     * @throws IOException
     */
    public DownloadResult pullFileMessage(String path, PullType pullType, long consumerOffset, long timeout) throws TLQClientException,
            RemotingException, TLQBrokerException, InterruptedException, IOException {
        return this.defaultMQPullConsumer.pullFileMessage(path,pullType,consumerOffset,timeout);
    }
    /**
     * get the inner consumer
     */
    public TLQPullConsumerImpl getdefaultMQPullConsumer() {
        // Exposes the inner implementation object; changes made through it bypass this wrapper.
        return this.defaultMQPullConsumer.getDefaultMQPullConsumerImpl();
    }

    /**
     * @throws InterruptedException
     * @throws TLQClientException
     */
    public void consumerCommitAck(ConsumerAck consumerAck,TopicBrokerInfo messageQueue) throws InterruptedException, TLQClientException {
        // Commits the consumer's progress to the given broker queue; meant for use when
        // auto-commit is off.
        this.defaultMQPullConsumer.consumerCommitAck(consumerAck,messageQueue);
    }

    public String getConsumerId() {
        return this.defaultMQPullConsumer.getConsumerId();
    }

    public int getPutGet() {
        return this.defaultMQPullConsumer.getPutGet();
    }

    public int getRecvBufSize() {
        return this.defaultMQPullConsumer.getRecvBufSize();
    }

    public ModeType getModeType() {
        return this.defaultMQPullConsumer.getModeType();
    }

    public void setModeType(ModeType modeType) {
        this.defaultMQPullConsumer.setModeType(modeType);
    }

    public SubscribeType getSubscribeType() {
        return this.defaultMQPullConsumer.getSubscribeType();
    }

    public void setSubscribeType(SubscribeType subscribeType) {
        this.defaultMQPullConsumer.setSubscribeType(subscribeType);
    }

    public ProtocolType getProtocolType() {
        return this.defaultMQPullConsumer.getProtocolType();
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.defaultMQPullConsumer.setProtocolType(protocolType);
    }

    public String getClientId() {
        return this.defaultMQPullConsumer.getClientId();
    }

    public void setClientId(String clientId) {
        this.defaultMQPullConsumer.setClientId(clientId);
    }

    public ClientConfig getClientConfig() {
        // Returns the inner consumer itself as its config, so changes to the result apply to this
        // consumer directly.
        return this.defaultMQPullConsumer;
    }

    public Integer getManagerReconnectCount() {
        return this.defaultMQPullConsumer.getManagerReconnectCount();
    }

    public void setManagerReconnectCount(Integer managerReconnectCount) {
        this.defaultMQPullConsumer.setManagerReconnectCount(managerReconnectCount);
    }

    public Integer getBrokerReconnectCount() {
        return this.defaultMQPullConsumer.getBrokerReconnectCount();
    }

    public void setBrokerReconnectCount(Integer brokerReconnectCount) {
        this.defaultMQPullConsumer.setBrokerReconnectCount(brokerReconnectCount);
    }

    public int getUserProxy() {
        return this.defaultMQPullConsumer.getUserProxy();
    }

    public void setUserProxy(int userProxy) {
        this.defaultMQPullConsumer.setUserProxy(userProxy);
    }

    public String getConfigPath() {
        return this.defaultMQPullConsumer.getConfigPath();
    }

    public void setConfigPath(String configPath) {
        this.defaultMQPullConsumer.setConfigPath(configPath);
    }

    public String getNamesrvAddr() {
        return this.defaultMQPullConsumer.getNamesrvAddr();
    }

    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        // Can throw, so the address is checked when set rather than at start.
        this.defaultMQPullConsumer.setNamesrvAddr(namesrvAddr);
    }

    public int getClientCallbackExecutorThreads() {
        return this.defaultMQPullConsumer.getClientCallbackExecutorThreads();
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        this.defaultMQPullConsumer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public String getDomain() {
        return this.defaultMQPullConsumer.getDomain();
    }

    public void setDomain(String domain) throws TLQClientException {
        // Like the name-server address, this can be rejected when set.
        this.defaultMQPullConsumer.setDomain(domain);
    }

    public int getHeartbeatWorkInterval() {
        return this.defaultMQPullConsumer.getHeartbeatWorkInterval();
    }

    public void setHeartbeatWorkInterval(int heartbeatWorkInterval) {
        this.defaultMQPullConsumer.setHeartbeatWorkInterval(heartbeatWorkInterval);
    }

    public boolean getAutoCommit() {
        return this.defaultMQPullConsumer.getAutoCommit();
    }

    /**
     * When off, progress must be committed explicitly through consumerCommitAck.
     */
    public void setAutoCommit(boolean autoCommit) {
        this.defaultMQPullConsumer.setAutoCommit(autoCommit);
    }

    public boolean isCheckFileMD5() {
        return this.defaultMQPullConsumer.isCheckFileMD5();
    }

    public void setCheckFileMD5(boolean checkFileMD5) {
        this.defaultMQPullConsumer.setCheckFileMD5(checkFileMD5);
    }

    public void setUsername(String username) {
        this.defaultMQPullConsumer.setUsername(username);
    }

    public void setPassword(String password) {
        this.defaultMQPullConsumer.setPassword(password);
    }

    public void setEnbaleRouteRetry(boolean enbaleRouteRetry) {
        this.defaultMQPullConsumer.setEnbaleRouteRetry(enbaleRouteRetry);
    }
}
