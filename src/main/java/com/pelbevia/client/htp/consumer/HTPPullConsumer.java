package com.pelbevia.client.htp.consumer;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullMsgCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.RebalanceStrategy;
import com.pelbevia.client.consumer.rebalance.AllocateShareAll;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.htp.consumer.impl.HTPPullConsumerImpl;
import com.pelbevia.client.htp.consumer.inter.IHTPPullConsumer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.utils.EnumUtils;
import com.pelbevia.client.utils.MessageIdUtils;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * HTP协议的拉消息实现.
 * 默认自动应答客户端,设置自动拉取(连续拉取消息),集群消费,默认设置均衡策略
 */
public class HTPPullConsumer extends ClientConfig implements IHTPPullConsumer {
    /**
     * HTP协议的拉操作实现.
     */
    protected final transient HTPPullConsumerImpl htpPullConsumerImpl;
    /**
     * 消费者组.
     * <p>默认为DEFAULT_CONSUMER</p>
     */
    private String consumerGroup = "DEFAULT_CONSUMER";
    /**
     * 客户端唯一id.
     */
    private final String consumerId;
    /**
     * 默认自动应答.
     */
    private boolean autoAck = true;
    /**
     * 消费模式.
     * 默认设置集群消费模式
     */
    private ConsumeModel consumeModel = ConsumeModel.CLUSTERING;
    /**
     * 设置集群消费模式标志位，控制消费模式的设置次数。
     */
    private volatile boolean consumeModelStrategySetFlag = false;
    /**
     * 集群消费时用来进行车道的重新负载均衡.
     */
    private AllocateMessageQueueStrategy allocateStrategy = new AllocateShareAll();
    /**
     * 设置车道负载均衡标志位，控制负载均衡策略的设置次数。
     */
    private volatile boolean allocateStrategySetFlag = false;
    /**
     * 拉消息的模式.
     * <p>
     *     默认设置PullContinue即连续拉消息模式
     * </p>
     */
    private PullType pullType = PullType.PullContinue;
    /**
     * 设置PullType标志位，控制PullType的设置次数。
     */
    private volatile boolean pullTypeSetFlag = false;

    private PullFromWhere pullFromWhere = PullFromWhere.LocalOffset;
    /**
     * 拉消息的超时时间:ms.
     */
    private long consumerPullTimeoutMillis = 10000L;

    /**
     * 根据指定的名字服务器地址创建消费者.
     *
     * @param nameServer 名字服务地址
     * @throws HTPException 注册客户或初始化客户端异常
     */
    public HTPPullConsumer(String nameServer) throws HTPException {
        setNamesrvAddr(nameServer);
        // A random 16-character id is created for each instance, so every consumer object has its
        // own id even within the same group.
        consumerId = MessageIdUtils.getRandomUUID(16);
        // Created last, after the name server and other settings are assigned, because the impl is
        // given this fully configured object.
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    /**
     * 根据给定配置属性创建消费者,name server等属性必须配置.
     *
     * @param properties 包含客户端配置参数的属性
     * @throws HTPException 注册客户或初始化客户端异常
     */
    public HTPPullConsumer(Properties properties) throws HTPException {
        // Handlers must be registered before the properties are loaded, or the htp.consumer.* keys
        // would find no handler. They run while the instance is still being built, before
        // htpPullConsumerImpl is assigned, so they may only touch the plain fields set here.
        initConfigHandlers();
        loadConfigHandlers(properties);
        consumerId = MessageIdUtils.getRandomUUID(16);
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    /**
     * 消费者客户端.
     *
     * @param nameServer 名字服务地址
     * @param namespace  命名空间
     * @throws HTPException 注册客户或初始化客户端异常
     */
    public HTPPullConsumer(String nameServer, String namespace) throws HTPException {
        setNamesrvAddr(nameServer);
        setNamespace(namespace);
        consumerId = MessageIdUtils.getRandomUUID(16);
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    /**
     * 消费者用户端.
     *
     * @param nameServer  名字服务地址
     * @param clusterName 集群名称
     * @param namespace   命名空间
     * @throws HTPException 注册客户或初始化客户端异常
     */
    public HTPPullConsumer(String nameServer, String clusterName, String namespace) throws HTPException {
        setNamesrvAddr(nameServer);
        setNamespace(namespace);
        setCluster(clusterName);
        consumerId = MessageIdUtils.getRandomUUID(16);
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    /**
     * 消费者用户端.
     *
     * @param nameServer    名字服务地址
     * @param clusterName   集群名称
     * @param namespace     命名空间
     * @param consumerGroup 消费者组
     * @throws HTPException 注册客户或初始化客户端异常
     */
    public HTPPullConsumer(String nameServer, String clusterName, String namespace, String consumerGroup) throws HTPException {
        setNamesrvAddr(nameServer);
        setNamespace(namespace);
        setCluster(clusterName);
        // The group is stored before the impl is built, so the impl sees this group rather than
        // DEFAULT_CONSUMER.
        this.consumerGroup = consumerGroup;
        consumerId = MessageIdUtils.getRandomUUID(16);
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    /**
     * 消费者用户端.
     *
     * @param nameServer    名字服务地址
     * @param clusterName   集群名称
     * @param namespace     命名空间
     * @param consumerGroup 消费组名称
     * @param clientIP      客户机IP
     * @throws HTPException 注册客户或初始化客户端异常
     */
    public HTPPullConsumer(String nameServer, String clusterName, String namespace, String consumerGroup, String clientIP) throws HTPException {
        // The client IP is set before the other settings, unlike the other constructors, so it is
        // in place before anything else is configured.
        setClientIP(clientIP);
        setNamesrvAddr(nameServer);
        setNamespace(namespace);
        setCluster(clusterName);
        this.consumerGroup = consumerGroup;
        consumerId = MessageIdUtils.getRandomUUID(16);
        htpPullConsumerImpl = new HTPPullConsumerImpl(this);
    }

    /**
     * 启动HTPpull消费者客户端.
     *
     * @throws HTPException 注册客户或初始化客户端异常
     */
    @Override
    public void start() throws HTPException {
        htpPullConsumerImpl.start();
    }

    /**
     * 关闭服务，清理冗余资源，主动注销客户端.
     */
    @Override
    public void shutdown() {
        // Shuts down with a wait of 0 ms, the lower end of the range accepted by shutdown(long).
        htpPullConsumerImpl.shutdown(0L);
    }

    /**
     * 关闭HTP拉消费者客户端.
     *
     * @param awaitTime 等待的时间,超时关闭,最大10000
     */
    @Override
    public void shutdown(long awaitTime) {
        // The wait is capped at 10 * 1000 = 10000 ms; for example, 30000 becomes 10000. Zero or
        // negative values are passed through unchanged.
        if (awaitTime > 10 * 1000) {
            awaitTime = 10 * 1000;
        }
        htpPullConsumerImpl.shutdown(awaitTime);
    }

    /**
     * 订阅主题.
     *
     * @param topicName 主题
     * @throws HTPException client异常
     */
    @Override
    public void subscribe(String topicName) throws HTPException {
        htpPullConsumerImpl.subscribe(topicName);
    }

    /**
     * 增加订阅主题的过滤条件.
     *
     * @param tagFilter 过滤条件
     * @throws HTPException client异常
     */
    public void addTagFilter(String tagFilter) throws HTPException {
        this.htpPullConsumerImpl.addTagFilter(tagFilter);
    }

    /**
     * 获取订阅主题的标签.
     *
     * @return 标签filter条件的字符串
     */
    public String getTagFilter() {
        // Joins the filter tags with "||"; for example, tags a and b give "a||b".
        return String.join("||", this.htpPullConsumerImpl.getTagFilter());
    }

    /**
     * 拉取消息.
     *
     * @return 拉取的消息
     * @throws HTPException client异常
     */
    @Override
    public Message pull() throws HTPException {
        return htpPullConsumerImpl.pull();
    }

    /**
     * 拉取消息.
     *
     * @param maxNums 最大拉消息条数（批量拉取）
     * @return messages 拉取的消息内容
     * @throws HTPException 拉取消息异常
     */
    @Override
    public PullResult pull(int maxNums) throws HTPException {
        return htpPullConsumerImpl.pull(maxNums);
    }

    /**
     * 设置拉消息的超时时间并拉消息.
     *
     * @param maxNums         最大拉消息条数（批量拉取）
     * @param suspendTimeout  拉消息的超时时间
     * @return messages 拉取的消息内容
     * @throws HTPException 拉取消息异常
     */
    @Override
    public PullResult pull(int maxNums, long suspendTimeout) throws HTPException {
        return htpPullConsumerImpl.pull(maxNums,suspendTimeout);
    }

    /**
     * 根据给定的线程池大小,异步拉取消息.
     *
     * @param pullCallback 根据给定线程池,用户设置的异步拉取消息回调对象
     * @throws HTPException 拉取消息异常
     */
    @Override
    public void pull(PullCallback pullCallback) throws HTPException {
        htpPullConsumerImpl.pullAsync(pullCallback);
    }

    /**
     * 根据给定的线程池大小,异步拉取消息.
     *
     * @param pullMsgCallback 根据给定线程池,用户设置的异步拉取消息回调对象,适合单条消息的异步，确认模式为自动确认模式
     * @throws HTPException 拉取消息异常
     */
    public void pull(PullMsgCallback pullMsgCallback) throws HTPException {
        htpPullConsumerImpl.pullAsync(pullMsgCallback);
    }

    /**
     * 拉消息并根据给定线程池大小,异步执行回调.
     *
     * @param maxNums       最大拉消息条数（批量拉取）
     * @param pullCallback  根据给定线程池,用户设置的异步拉取消息回调对象
     * @throws HTPException 拉取消息异常
     */
    @Override
    public void pull(int maxNums, PullCallback pullCallback) throws HTPException {
        htpPullConsumerImpl.pullAsync(maxNums, pullCallback);
    }

    /**
     * 设置超时时间并发拉取消息异步，根据给定线程池执行回调.
     *
     * @param maxNums         最大拉消息条数（批量拉取）
     * @param suspendTimeout  拉消息超时时间
     * @param pullCallback    根据给定线程池,用户设置的异步拉取消息回调对象
     * @throws HTPException 拉取消息异常
     */
    @Override
    public void pull(int maxNums, long suspendTimeout, PullCallback pullCallback) throws HTPException {
        htpPullConsumerImpl.pullAsync(maxNums,suspendTimeout,pullCallback);
    }

    /**
     * 根据指定的Broker信息、消息位移、拉取的最大值拉取消息.
     *
     * @param brokerInfo           tb
     * @param consumerOffset       consumerOffset
     * @param maxNums              最大拉消息条数
     * @return PullResult
     * @throws HTPException client异常
     */
    @Override
    public PullResult pullMessage(BrokerSelector brokerInfo, long consumerOffset, int maxNums) throws HTPException {
        // Uses the consumer-wide pull timeout, 10000 ms unless changed through setPullTimeoutMs or
        // the properties.
        return htpPullConsumerImpl.pullMessage(brokerInfo, consumerOffset, maxNums, consumerPullTimeoutMillis);
    }

    /**
     * 根据指定的Broker信息、消息位移、拉取的最大值和拉消息的超时时间拉取消息.
     *
     * @param brokerInfo           tb
     * @param consumerOffset       consumerOffset
     * @param maxNums              最大拉消息条数
     * @param timeout              拉消息的超时时间
     * @return PullResult
     * @throws HTPException client异常
     */
    @Override
    public PullResult pullMessage(BrokerSelector brokerInfo, long consumerOffset, int maxNums , long timeout) throws HTPException {
        return htpPullConsumerImpl.pullMessage(brokerInfo, consumerOffset, maxNums, timeout);
    }

    /**
     * 根据指定的Broker信息、消息位移、拉取的最大值异步拉取消息.
     *
     * @param brokerInfo           tb
     * @param consumerOffset       consumerOffset
     * @param maxNums              最大拉消息条数
     * @param pullCallback         拉消息回调
     * @throws HTPException client异常
     */
    @Override
    public void pullMessage(BrokerSelector brokerInfo, long consumerOffset, int maxNums, PullCallback pullCallback) throws HTPException {
        // Same default timeout as the synchronous form, but the result is delivered to the
        // callback.
        htpPullConsumerImpl.pullMessage(brokerInfo, consumerOffset, maxNums, pullCallback, consumerPullTimeoutMillis);
    }

    /**
     * 根据指定的Broker信息、消息位移、拉取的最大值和拉消息的超时时间异步拉取消息.
     *
     * @param brokerInfo           tb
     * @param consumerOffset       consumerOffset
     * @param maxNums              最大拉消息条数
     * @param pullCallback         拉消息回调
     * @param timeout              拉消息的超时时间
     * @throws HTPException client异常
     */
    @Override
    public void pullMessage(BrokerSelector brokerInfo, long consumerOffset, int maxNums, PullCallback pullCallback, long timeout) throws HTPException {
        htpPullConsumerImpl.pullMessage(brokerInfo, consumerOffset, maxNums, pullCallback, timeout);
    }

    /**
     * 指定应答拉取的消息实例.
     *
     * @param pullResult pullResult
     * @throws HTPException client异常
     */
    @Override
    public void acknowledge(PullResult pullResult) throws HTPException {
        htpPullConsumerImpl.acknowledge(pullResult);
    }

    /**
     * 指定应答拉取的消息实例.
     *
     * @param message 消息内容
     * @throws HTPException client异常
     */
    @Override
    public void acknowledge(Message message) throws HTPException {
        htpPullConsumerImpl.acknowledge(message);
    }

    /**
     * 取消订阅主题.
     *
     * @param topic topic
     */
    @Override
    public void unsubscribe(String topic) {
        htpPullConsumerImpl.unsubscribe(topic);
    }

    /**
     * 设置拉消息的轮询策略(仅线程池拉消息).
     *
     * @param rollPolicy 轮询策略
     */
    public void setPullNodeRollPolicy(NodeRollPolicy rollPolicy) {
        this.htpPullConsumerImpl.setPullNodeRollPolicy(rollPolicy);
    }

    /**
     * 获取消费者组.
     *
     * @return the configured consumerGroup name.
     */
    public String getConsumerGroup() {
        return consumerGroup;
    }

    /**
     * 设置消费者组.
     *
     * @param consumerGroup 消费者组
     */
    public void setConsumerGroup(String consumerGroup) {
        // Changes only the stored field. Whether an already built or started impl picks up the new
        // value depends on when it reads it.
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public PullType getPullType() {
        return pullType;
    }

    /**
     * 设置拉消息模式(广播：pulloffset,集群:非pulloffset).
     *
     * @param pullType pullType
     * @throws TLQClientException TLQClientException
     */
    public void setPullType(PullType pullType) throws TLQClientException {
        // Broadcasting allows only PullOffset. This check runs before the set-once check, so under
        // broadcasting a call passing PullOffset still reaches the set-once check and fails if
        // setBroadcastEnabled already fixed the pull type.
        if (ConsumeModel.BROADCASTING.equals(consumeModel) && !PullType.PullOffset.equals(pullType)) {
            throw new TLQClientException("under broadcasting  pull type can't change", null);
        }
        //PullType只设置一次
        if (pullTypeSetFlag) {
            throw new TLQClientException("pull type can't set twice", null);
        }
        this.pullType = pullType;
        pullTypeSetFlag = true;
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    /**
     * 设置手动应答.
     * 使用消息内容提供的getMessageId获得消息id进行客户端应答.
     */
    public void setClientAcknowledge() {
        // There is no setter to turn this back on, so once client acknowledgement is chosen, every
        // message must be acknowledged through acknowledge().
        autoAck = false;
    }

    public ConsumeModel getConsumeModel() {
        return consumeModel;
    }

    /**
     * 消息消费模式(集群/广播).
     *
     * @param consumeModel CLUSTERING(集群模式)/BROADCASTING(广播模式)
     * @throws TLQClientException TLQClientException.
     */
    public void setConsumeModel(ConsumeModel consumeModel) throws TLQClientException {
        // The consume model can be set once; a second call throws even with the same value.
        // setBroadcastEnabled also goes through here, so it counts as that one setting.
        if (consumeModelStrategySetFlag) {
            throw new TLQClientException("consumeModel can't set twice", null);
        }
        this.consumeModel = consumeModel;
        consumeModelStrategySetFlag = true;
    }

    /**
     * 设置广播消费.
     *
     * @throws TLQClientException 广播设置失败
     */
    public void setBroadcastEnabled() throws TLQClientException {
        // Must run first: if the consume model was already set, this throws before the pull type
        // is touched, leaving pullType and its flag unchanged.
        this.setConsumeModel(ConsumeModel.BROADCASTING);
        // The pull type is written directly, bypassing setPullType, so it is forced to PullOffset
        // even if it was already set once. The flag is then raised so any later setPullType call
        // fails.
        pullType = PullType.PullOffset;
        pullTypeSetFlag = true;
    }

    public PullFromWhere getPullFromWhere() {
        return pullFromWhere;
    }

    /**
     * 设置服务器拉取消息的位置(PullOffset模式下有效).
     *
     * @param pullFromWhere pullFromWhere
     */
    public void setPullFromWhere(PullFromWhere pullFromWhere) {
        // No set-once guard is used here; the last call wins, including over setPullFromLatest.
        this.pullFromWhere = pullFromWhere;
    }

    /**
     * 设置拉最新消息.
     */
    public void setPullFromLatest() {
        // RemoteOffset replaces the LocalOffset default.
        pullFromWhere = PullFromWhere.RemoteOffset;
    }

    public long getPullTimeoutMs() {
        return consumerPullTimeoutMillis;
    }

    /**
     * 设置拉取消息的超时时间.
     *
     * @param consumerPullTimeoutMillis [ms]
     */
    public void setPullTimeoutMs(long consumerPullTimeoutMillis) {
        // Also used as the default timeout for pullMessage calls that take no explicit timeout.
        this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
    }


    /**
     * @deprecated 此方法即将过时，建议使用getPullTimeoutMs
     */
    @Deprecated
    public long getConsumerPullTimeoutMillis() {
        return consumerPullTimeoutMillis;
    }

    /**
     * @deprecated 此方法即将过时，建议使用setPullTimeoutMs
     */
    @Deprecated
    public void setConsumerPullTimeoutMillis(long consumerPullTimeoutMillis) {
        this.consumerPullTimeoutMillis = consumerPullTimeoutMillis;
    }

    public AllocateMessageQueueStrategy getAllocateStrategy() {
        return allocateStrategy;
    }

    /**
     * 设置车道负载均衡策略.
     *
     * @param allocateStrategy allocateStrategy
     */
    public void setAllocateStrategy(AllocateMessageQueueStrategy allocateStrategy) {
        // Unlike setRebalanceStrategy, this setter never checks the flag. It can replace the
        // strategy any number of times, even after setRebalanceStrategy, but afterwards
        // setRebalanceStrategy always throws.
        this.allocateStrategy = allocateStrategy;
        //负载均衡策略只设置一次
        allocateStrategySetFlag = true;
    }

    /**
     * 设置车道负载均衡策略.
     *
     * @param rebalanceStrategy rebalanceStrategy
     * @throws TLQClientException TLQClientException.
     */
    public void setRebalanceStrategy(RebalanceStrategy rebalanceStrategy) throws TLQClientException {
        // Rejects the call once either setAllocateStrategy or this method has run. Until then the
        // AllocateShareAll default stays in place.
        if (allocateStrategySetFlag) {
            throw new TLQClientException("rebalanceStrategy can't set twice", null);
        }
        this.allocateStrategy = ConsumerCommon.getAllocateStrategy(rebalanceStrategy);
        allocateStrategySetFlag = true;
    }

    /**
     * 设置订阅关系更新的周期.
     *
     * @param updateSubscriptionInterval 要选择=0的间隔如果0通知间隔未设置;以[秒]为单位
     */
    @Override
    public void setUpdateSubscriptionInterval(int updateSubscriptionInterval) {
        // This override only delegates to ClientConfig. In that setter, 0 means no notification
        // interval is configured, and the value is in seconds.
        super.setUpdateSubscriptionInterval(updateSubscriptionInterval);
    }

    /**
     * 设置允许延迟创建Topic.
     *
     * @param allowCreateTopicDelayed allowCreateTopicDelayed
     */
    @Override
    public void setAllowCreateTopicDelayed(boolean allowCreateTopicDelayed) {
        super.setAllowCreateTopicDelayed(allowCreateTopicDelayed);
    }

    @Override
    public void setAttr2map(boolean attrJson2map) {
        super.setAttr2map(attrJson2map);
    }

    /**
     * 获取Htp主题的操作模式,在创建topic时指定的模式.
     *
     * @return the mode of the htp topic
     */
    public ModeType getModeType() {
        // The mode comes from the impl, not from a field on this class.
        return htpPullConsumerImpl.getModeType();
    }

    /**
     * set the mode for the HTP topic.
     *
     * @param modeType the type of htp topic
     * @deprecated instead of creation.
     */
    @Deprecated
    public void setModeType(ModeType modeType) {
        this.htpPullConsumerImpl.setModeType(modeType);
    }

    /**
     * 获取主题下的所有队列.
     *
     * @return topic->caradList
     * @throws HTPException 执行异常
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues() throws HTPException {
        // The map goes from a topic name to the set of broker and queue entries for that topic.
        return htpPullConsumerImpl.fetchSubscribeMessageQueues();
    }
    /**
     * 获取主题下的所有队列.
     *
     * @param  suspendTimeout  拉消息超时时间
     * @return topic->caradList
     * @throws HTPException 执行异常
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues(long suspendTimeout) throws HTPException {
        return htpPullConsumerImpl.fetchSubscribeMessageQueues(suspendTimeout);
    }

    public ServiceState getServiceState() {
        return  this.htpPullConsumerImpl.getServiceState();
    }

    /**
     * 获取当前的消费位点.
     *
     * @param tb 目标
     * @return 消费位点
     * @throws HTPException client异常
     */
    public MessageOffset fetchConsumeOffset(TopicBrokerInfo  tb) throws HTPException {
        return htpPullConsumerImpl.fetchConsumeOffset(tb);
    }

    /**
     * Initialize configHandlers for Properties in constructor.
     * Include:
     * <ul>
     *     <li>htp.consumer.auto.ack</li>
     *     <li>htp.consumer.consume.model</li>
     *     <li>htp.consumer.pull.type</li>
     *     <li>htp.consumer.pull.from.where</li>
     *     <li>htp.consumer.pull.timeout.ms</li>
     * </ul>
     */
    private void initConfigHandlers() {
        // A value of 0 switches to client acknowledgement; any other integer leaves autoAck on. A
        // non-numeric value makes parseInt throw NumberFormatException.
        addConfigHandlers("htp.consumer.auto.ack", value -> {
            if (Integer.parseInt(value) == 0) {
                setClientAcknowledge();
            }
        });
        // This goes through the set-once setter. If properties give both consume model and pull
        // type, a BROADCASTING model combined with a non-PullOffset pull type throws inside
        // setPullType, provided this handler runs first.
        addConfigHandlers("htp.consumer.consume.model", value -> setConsumeModel(EnumUtils.getEnum(ConsumeModel.class, value)));
        // This is the pull type's one permitted setting, so a later setPullType call on this
        // instance throws.
        addConfigHandlers("htp.consumer.pull.type", value -> setPullType(EnumUtils.getEnum(PullType.class, value)));
        addConfigHandlers("htp.consumer.pull.from.where", value -> setPullFromWhere(EnumUtils.getEnum(PullFromWhere.class, value)));
        // The value is taken as milliseconds and stored without bounds checking, so zero or
        // negative values pass through to the pull calls.
        addConfigHandlers("htp.consumer.pull.timeout.ms", value -> setPullTimeoutMs(Long.parseLong(value)));
    }
}
