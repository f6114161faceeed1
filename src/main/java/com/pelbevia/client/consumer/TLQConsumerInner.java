/*
 * Declares what rebalancing and consume code needs from a consumer: its group, ids, subscriptions,
 * allocation strategy, offset store and settings. The default methods share one piece of state,
 * the hook list returned by getConsumeMessageHookList. enableTrace passes a callback that
 * registers a trace hook on it, registerConsumeMessageHook appends to it, and the three
 * executeHook methods run every hook in list order for the before, after and ack stages.
 * getTopicBrokerInfoBalance groups the brokers of a process-queue table by topic through
 * putTopicBrokerInfo, keeping only topics present in the subscription map.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SqlFilter;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.store.OffsetStore;
import com.pelbevia.client.exception.HTPClientException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.trace.AsyncTraceDispatcher;
import com.pelbevia.client.trace.TraceSwitch;
import com.pelbevia.client.trace.hook.ConsumeMessageContext;
import com.pelbevia.client.trace.hook.ConsumeMessageHook;
import com.pelbevia.client.trace.hook.ConsumeMessageTraceHookImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

//重平衡依赖的consumer拉取队列消费进度接口
public interface TLQConsumerInner {

    /**
     * 接口日志
     */
    public Logger log = LoggerFactory.getLogger(TLQConsumerInner.class);

    /**
     * 消息回调钩子, one list per consumer
     */
    CopyOnWriteArrayList<ConsumeMessageHook> getConsumeMessageHookList();

    void doRebalance();

    public String getConsumerGroupName();

    public int getPutGet();

    public String getConsumerId();

    public String getClientId();

    @Deprecated
    public ModeType getModeType();

    public String getDomain();

    public PullType getPullType();

    AllocateMessageQueueStrategy getAllocateStrategy();

    public boolean isAutoAck();

    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner();

    public String getClusterName();

    public int getRecvBufSize();

    public SubscribeType getSubscribeType();

    public ProtocolType getProtocolType();

    @Deprecated
    public ClientRegisterType getClientRegisterType();

    ConsumeModel getMessageModel();

    OffsetStore getOffsetStore() ;

    long getWaitInterval();

    void persistConsumerOffset() throws TLQClientException;

    public void updateTopicSubscribeInfo(TopicMapping topicMapping, Set<TopicBrokerInfo> topicBrokerInfo);

    boolean isSubscribeTopicNeedUpdate(String domain);

    List<String> getTagFilter();

    /**
     * The parsed SQL expression that the pulled messages must match (an SQL subscription); null when
     * every message of the subscription is taken.
     */
    default SqlFilter getSqlFilter() {
        // Implementations without an SQL subscription inherit this null.
        return null;
    }

    /**
     * Starts a trace dispatcher for the consumer group when the name server turns message trace on
     * (see TraceSwitch.startDispatcher) and registers the consume trace hook on it; null when trace
     * stays off, so tracing never blocks startup.
     */
    default AsyncTraceDispatcher enableTrace(TLQClientInstance mQClientFactory, long timeoutMillis) throws HTPClientException {
        // 注册消费轨迹钩子
        return TraceSwitch.startDispatcher(mQClientFactory, getConsumerGroupName(), timeoutMillis,
                dispatcher -> registerConsumeMessageHook(new ConsumeMessageTraceHookImpl(dispatcher)));
    }


    default boolean hasHook() {
        // True when the shared hook list holds at least one hook.
        return !getConsumeMessageHookList().isEmpty();
    }

    default void registerConsumeMessageHook(ConsumeMessageHook hook) {
        // With a CopyOnWriteArrayList, this add does not disturb a loop already running in an
        // executeHook method, because that loop keeps its snapshot. Duplicates are not checked, so
        // a hook registered twice runs twice.
        getConsumeMessageHookList().add(hook);
        log.info("register consumeMessageHook Hook, {}", hook.hookName());
    }

    default void executeHookBefore(final ConsumeMessageContext context) {
        if (!getConsumeMessageHookList().isEmpty()) {
            for (ConsumeMessageHook hook : getConsumeMessageHookList()) {
                // Each hook runs in its own try, so a Throwable from one is logged and the
                // remaining hooks still run; nothing reaches the caller.
                try {
                    hook.consumeMessageBefore(context);
                } catch (Throwable e) {
                    log.warn("consumeMessageHook {} executeHookBefore exception", hook.hookName(), e);
                }
            }
        }
    }

    default void executeHookAfter(final ConsumeMessageContext context) {
        if (!getConsumeMessageHookList().isEmpty()) {
            for (ConsumeMessageHook hook : getConsumeMessageHookList()) {
                // Same per-hook isolation as executeHookBefore, for the after stage.
                try {
                    hook.consumeMessageAfter(context);
                } catch (Throwable e) {
                    log.warn("consumeMessageHook {} executeHookAfter exception", hook.hookName(), e);
                }
            }
        }
    }

    default void executeHookAck(final ConsumeMessageContext context) {
        if (!getConsumeMessageHookList().isEmpty()) {
            for (ConsumeMessageHook hook : getConsumeMessageHookList()) {
                // Same per-hook isolation, for the ack stage.
                try {
                    hook.consumeMessageAck(context);
                }catch (Throwable e){
                    log.warn("consumeMessageHook {} executeHookAfter exception", hook.hookName(), e);
                }
            }
        }
    }

    /**
     * 主题和broker map
     * @param processQueueTable 拉取队列表
     * @return 按主题分组的broker信息
     */
    default ConcurrentMap<String/* topic */, Set<TopicBrokerInfo>> getTopicBrokerInfoBalance(ConcurrentMap<TopicBrokerInfo, ProcessQueue> processQueueTable){
        // A new map is built on each call, so the caller may change it without touching
        // processQueueTable.
        final ConcurrentMap<String/* topic */, Set<TopicBrokerInfo>> brokerInfoMap = new ConcurrentHashMap<>();
        Set<TopicBrokerInfo> allocateMq = processQueueTable.keySet();
        for (TopicBrokerInfo tb : allocateMq){
            // Brokers whose topic is not in the subscription map are left out: table keys for A on
            // two brokers and B on one, with only A subscribed, give {A: two brokers}.
            if (getSubscriptionInner().containsKey(tb.getTopicName())){
                putTopicBrokerInfo(brokerInfoMap, tb);
            }
        }
        return brokerInfoMap;
    }

    /**
     * 将topic和broker关系信息放入map
     * @param brokerInfoMap 按主题分组的broker信息
     * @param tb topic和broker信息
     */
    default void putTopicBrokerInfo(ConcurrentMap<String/* topic */, Set<TopicBrokerInfo>> brokerInfoMap, TopicBrokerInfo tb){
        // Adds to the topic's existing set, or else starts a new HashSet for it; the set drops
        // brokers equal to one already present.
        if (brokerInfoMap.containsKey(tb.getTopicName())){
            brokerInfoMap.get(tb.getTopicName()).add(tb);
        }else {
            Set<TopicBrokerInfo> brokers = new HashSet<>();
            brokers.add(tb);
            brokerInfoMap.put(tb.getTopicName(), brokers);
        }
    }
}
