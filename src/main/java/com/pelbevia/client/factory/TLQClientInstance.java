/*
 * Shares one connection layer and one scheduler among every producer and consumer registered under
 * a client id. Producers and consumers are kept by group; producerRegisterToBroker and
 * consumerRegisterToBroker record in the register tables, by producer or consumer id, which
 * brokers have accepted a heartbeat, and the periodic heartbeat goes only to those addresses.
 * Producer routes are cached by domain%topic together with the mapping used to fetch them, so the
 * refresh task can repeat each lookup; consumer routes are fetched anew from each consumer's
 * subscriptions and handed to that consumer. start must precede requests, startWorkScheduledTask
 * begins the periodic work, and shutdown acts only once both tables are empty.
 */
package com.pelbevia.client.factory;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.common.ConsumerData;
import com.pelbevia.client.remoting.common.HeartbeatData;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.common.ProducerData;
import com.pelbevia.client.remoting.common.Resource;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One client instance per client id (see TLQClientManager). It owns the TLQClientAPIImpl (the
 * connections), the producer and consumer tables of the client, the routes looked up on the name
 * server, the brokers each producer / consumer is registered with, and the scheduled tasks:
 * heartbeat (cmd 2000) to those brokers every heartbeatWorkInterval ms, and route refresh from the
 * name server (cmd 1) every heartbeatManagerInterval ms.
 */
public class TLQClientInstance {
    private static final Logger log = LoggerFactory.getLogger(TLQClientInstance.class);

    /**
     * Broker choice used on route refresh; only logged by TLQClientAPIImpl.
     */
    private static final String BALANCE_MODE = "POLLING";

    private final ClientConfig clientConfig;
    /**
     * Key in TLQClientManager (client IP @ client id).
     */
    private final String instanceKey;
    private final ClientRegisterType registerType;
    /**
     * Carries every request of this instance; it is built with default Netty settings plus this
     * client's config.
     */
    private final TLQClientAPIImpl mQClientAPIImpl;

    /**
     * group -> producer / consumer
     */
    private final ConcurrentMap<String, TLQProducerInner> producerTable = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, TLQConsumerInner> consumerTable = new ConcurrentHashMap<>();

    /**
     * domain%topic -> route of the put side, with the mapping used to look it up
     */
    private final ConcurrentMap<String, TopicPublishInfo> topicPublishInfoTable = new ConcurrentHashMap<>();
    /**
     * Keyed like topicPublishInfoTable; this class only adds entries, and the refresh task repeats
     * a lookup for each of them.
     */
    private final ConcurrentMap<String, TopicMapping> topicMappingTable = new ConcurrentHashMap<>();

    /**
     * producerId -> broker addresses the producer is registered with (by heartbeat)
     */
    private final ConcurrentMap<String, Set<String>> clientRegisterBrokerTable = new ConcurrentHashMap<>();
    /**
     * consumerId -> broker addresses the consumer is registered with (by heartbeat)
     */
    private final ConcurrentMap<String, Set<String>> consumerRegisterBrokerTable = new ConcurrentHashMap<>();
    /**
     * consumerId -> relation (topics, domain, client id, group)
     */
    private final ConcurrentMap<String, ConsumerRelationInfo> consumerRelationTable = new ConcurrentHashMap<>();

    /**
     * A single thread runs heartbeats, route refreshes and background unregistering, so these
     * never overlap and a slow request delays the rest.
     */
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Makes startWorkScheduledTask schedule the tasks only once however many producers or
     * consumers call it.
     */
    private final AtomicBoolean workTaskStarted = new AtomicBoolean(false);
    /**
     * Changed only inside the synchronized start and shutdown; volatile so other threads see the
     * latest state.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    /**
     * Filled only in the constructor.
     */
    private final List<String> namesrvAddrList = new ArrayList<>();
    /**
     * Advanced on a connection failure in getTopicRouteInfo and taken modulo the list size when
     * read.
     */
    private volatile int namesrvIndex = 0;

    public TLQClientInstance(ClientConfig clientConfig, String instanceKey, ClientRegisterType registerType) {
        this.clientConfig = clientConfig;
        this.instanceKey = instanceKey;
        this.registerType = registerType;
        this.mQClientAPIImpl = new TLQClientAPIImpl(new NettyClientConfig(), clientConfig);
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "TLQClientInstanceScheduledThread_" + instanceKey);
            t.setDaemon(true);
            return t;
        });
        String addr = clientConfig.getNamesrvAddr();
        if (addr != null) {
            // Addresses may be split by ';' or ',' and blanks are trimmed; e.g. "a:9876; b:9876,,"
            // gives two addresses, and empty pieces are dropped.
            for (String a : addr.split("[;,]")) {
                if (!a.trim().isEmpty()) {
                    namesrvAddrList.add(a.trim());
                }
            }
        }
    }

    /**
     * Starts the connections once; later calls (from other producers or consumers of the same
     * client id) do nothing.
     */
    public synchronized void start() throws TLQClientException {
        switch (this.serviceState) {
            case CREATE_JUST:
                // Set before the checks so that a throw below leaves START_FAILED, which later
                // start calls reject and shutdown still stops.
                this.serviceState = ServiceState.START_FAILED;
                if (namesrvAddrList.isEmpty()) {
                    throw new TLQClientException("NamesrvAddr cannot be empty!", null);
                }
                this.mQClientAPIImpl.start();
                this.serviceState = ServiceState.RUNNING;
                log.info("the client instance [{}] start OK", instanceKey);
                break;
            // Several producers and consumers share one instance, so a second start is a no-op.
            case RUNNING:
                break;
            default:
                throw new TLQClientException("The client instance state not OK, " + this.serviceState, null);
        }
    }

    /**
     * Starts the heartbeat and route refresh tasks once.
     */
    public void startWorkScheduledTask() {
        // compareAndSet lets only the first caller schedule the tasks.
        if (!workTaskStarted.compareAndSet(false, true)) {
            return;
        }
        // Both intervals are raised to at least 1000 ms, e.g. 300 becomes 1000; the first run
        // comes after one interval, not at once.
        long heartbeat = Math.max(1000, clientConfig.getHeartbeatWorkInterval());
        long route = Math.max(1000, clientConfig.getHeartbeatManagerInterval());
        this.scheduledExecutorService.scheduleAtFixedRate(() -> {
            // A periodic task that throws is not run again by scheduleAtFixedRate, so every
            // Throwable is caught and logged.
            try {
                sendHeartbeatToAllBroker();
            } catch (Throwable e) {
                log.error("ScheduledTask sendHeartbeatToAllBroker exception", e);
            }
        }, heartbeat, heartbeat, TimeUnit.MILLISECONDS);
        this.scheduledExecutorService.scheduleAtFixedRate(() -> {
            try {
                updateTopicRouteInfoFromNameServer();
            } catch (Throwable e) {
                log.error("ScheduledTask updateTopicRouteInfoFromNameServer exception", e);
            }
        }, route, route, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the instance once no producer and no consumer is left in it.
     */
    public synchronized void shutdown() {
        // Callers must unregister all producers and consumers first; until then this does nothing.
        if (!this.producerTable.isEmpty() || !this.consumerTable.isEmpty()) {
            return;
        }
        // After SHUTDOWN_ALREADY a second call does nothing; an instance still in CREATE_JUST is
        // left as it is.
        if (this.serviceState == ServiceState.RUNNING || this.serviceState == ServiceState.START_FAILED) {
            this.scheduledExecutorService.shutdown();
            this.mQClientAPIImpl.shutdown();
            TLQClientManager.getInstance().removeClientFactory(this.instanceKey);
            this.serviceState = ServiceState.SHUTDOWN_ALREADY;
            log.info("the client instance [{}] shutdown OK", instanceKey);
        }
    }

    public boolean registerProducer(final String group, final TLQProducerInner producer) {
        if (null == group || null == producer) {
            return false;
        }
        // putIfAbsent returns false for a group already registered and keeps the earlier producer.
        return this.producerTable.putIfAbsent(group, producer) == null;
    }

    /**
     * Removes the producer and unregisters it (cmd 2002, putGet 0) from the brokers it was
     * registered with.
     */
    public void unregisterProducer(final String group) {
        // Removed first, so heartbeats prepared from now on no longer list this group.
        TLQProducerInner producer = this.producerTable.remove(group);
        if (producer == null) {
            return;
        }
        // Removing the address set also stops the periodic heartbeat to those brokers on this
        // producer's behalf; a failure at one broker is logged and the rest are still tried.
        Set<String> addrs = this.clientRegisterBrokerTable.remove(producer.getProducerId());
        if (addrs != null) {
            for (String addr : addrs) {
                try {
                    this.mQClientAPIImpl.unRegisterProducer(addr, getClientId(), group,
                            clientConfig.getUsername(), clientConfig.getPassword(), clientConfig.getConnectTimeoutMills());
                } catch (Exception e) {
                    log.warn("unregister producer [{}] from broker [{}] failed: {}", group, addr, e.toString());
                }
            }
        }
    }

    public boolean registerConsumer(final String group, final TLQConsumerInner consumer) {
        if (null == group || null == consumer) {
            return false;
        }
        return this.consumerTable.putIfAbsent(group, consumer) == null;
    }

    public void unregisterConsumer(final String group) {
        // Only the table entry goes; brokers are unregistered separately by
        // unRegisterConsumerAllBroker.
        this.consumerTable.remove(group);
    }

    /**
     * Registers the producer with the broker by a heartbeat, once per broker. Returns true when it
     * is registered.
     */
    public boolean producerRegisterToBroker(final TopicBrokerInfo brokerInfo, final TLQProducerInner producer)
            throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        String addr = getAddr(brokerInfo);
        // One concurrent set per producer id, shared by every thread sending for it.
        Set<String> addrs = this.clientRegisterBrokerTable.computeIfAbsent(producer.getProducerId(), k -> ConcurrentHashMap.newKeySet());
        // A known address costs no request, so only the first registration with each broker sends
        // a heartbeat.
        if (addrs.contains(addr)) {
            return true;
        }
        // The heartbeat lists every producer and consumer of this client, not only this producer.
        boolean ok = this.mQClientAPIImpl.sendHearbeatForWorking(addr, prepareHeartbeatData(), clientConfig.getConnectTimeoutMills());
        // The address is recorded only on success, so a false answer or an exception leaves it out
        // and the next call tries again.
        if (ok) {
            addrs.add(addr);
            log.info("producer [{}] registered to broker [{}]", producer.getProducerId(), addr);
        }
        return ok;
    }

    /**
     * Forgets that the producer is registered with this broker; the next send registers again.
     */
    public void removeClientRegisterBrokerTableBroker(final String producerId, final TopicBrokerInfo brokerInfo) {
        Set<String> addrs = this.clientRegisterBrokerTable.get(producerId);
        if (addrs != null && brokerInfo != null) {
            // The next producerRegisterToBroker for this broker sends a heartbeat again.
            addrs.remove(getAddr(brokerInfo));
        }
    }

    /**
     * Called when the broker answers that the producer is not registered: forgets the
     * registration and unregisters the producer from that broker in the background.
     */
    public void removeAndUnRegisterBroker(final String producerId, final TopicBrokerInfo brokerInfo) {
        removeClientRegisterBrokerTableBroker(producerId, brokerInfo);
        final String addr = getAddr(brokerInfo);
        TLQProducerInner producer = null;
        // Scans the whole table by producer id; with several matches the last one found is used.
        for (TLQProducerInner p : this.producerTable.values()) {
            if (p.getProducerId().equals(producerId)) {
                producer = p;
            }
        }
        // Nothing is unregistered when the producer has left, the address is unknown or the
        // scheduler has stopped and would refuse the task.
        if (producer == null || addr == null || this.scheduledExecutorService.isShutdown()) {
            return;
        }
        final String group = producer.getProducerGroupName();
        // Runs on the scheduler thread so the caller's send path does not wait for the unregister
        // request.
        this.scheduledExecutorService.execute(() -> {
            try {
                this.mQClientAPIImpl.unRegisterProducer(addr, getClientId(), group,
                        clientConfig.getUsername(), clientConfig.getPassword(), clientConfig.getConnectTimeoutMills());
            } catch (Exception e) {
                log.warn("unregister producer [{}] from broker [{}] failed: {}", group, addr, e.toString());
            }
        });
    }

    /**
     * Registers the consumer with the broker by a heartbeat, once per broker.
     */
    public boolean consumerRegisterToBroker(final TopicBrokerInfo brokerInfo, final TLQConsumerPullInner consumer)
            throws InterruptedException, RemotingException, TLQClientException {
        String addr = getAddr(brokerInfo);
        // Same once-per-broker bookkeeping as producerRegisterToBroker, by consumer id.
        Set<String> addrs = this.consumerRegisterBrokerTable.computeIfAbsent(consumer.getConsumerId(), k -> ConcurrentHashMap.newKeySet());
        if (addrs.contains(addr)) {
            return true;
        }
        try {
            // Unlike the producer variant, a broker error is logged and turned into false;
            // remoting errors still propagate.
            if (this.mQClientAPIImpl.sendHearbeatForWorking(addr, prepareHeartbeatData(), clientConfig.getConnectTimeoutMills())) {
                addrs.add(addr);
                return true;
            }
        } catch (TLQBrokerException e) {
            log.error("consumer [{}] register to broker [{}] failed", consumer.getConsumerId(), addr, e);
        }
        return false;
    }

    public void removeConsumerRegisterBrokerTableBroker(final String consumerId, final TopicBrokerInfo brokerInfo) {
        Set<String> addrs = this.consumerRegisterBrokerTable.get(consumerId);
        if (addrs != null && brokerInfo != null) {
            addrs.remove(getAddr(brokerInfo));
        }
    }

    /**
     * Unregisters the consumer (cmd 2002, putGet 1) from every broker it was registered with.
     */
    public void unRegisterConsumerAllBroker(final TLQConsumerPullInner consumer) {
        // Removing the address set first stops the periodic heartbeat for this consumer; each
        // broker is tried even when another fails.
        Set<String> addrs = this.consumerRegisterBrokerTable.remove(consumer.getConsumerId());
        if (addrs == null) {
            return;
        }
        for (String addr : addrs) {
            try {
                this.mQClientAPIImpl.unRegisterConsumer(addr, getClientId(), consumer.getConsumerGroupName(),
                        clientConfig.getUsername(), clientConfig.getPassword(), clientConfig.getConnectTimeoutMills());
            } catch (Exception e) {
                log.warn("unregister consumer [{}] from broker [{}] failed: {}", consumer.getConsumerId(), addr, e.toString());
            }
        }
    }

    public void setConsumerRelationTable(final String consumerId, final ConsumerRelationInfo relationInfo) {
        this.consumerRelationTable.put(consumerId, relationInfo);
    }

    public ConsumerRelationInfo getConsumerRelationInfo(final String consumerId) {
        // ConcurrentHashMap.get throws on a null key, so a null id yields null.
        if (consumerId == null) {
            return null;
        }
        return this.consumerRelationTable.get(consumerId);
    }

    /**
     * Looks the routes of the subscribed topics up on the name server (get side) and returns the
     * brokers per topic.
     */
    public ConcurrentMap<String, Set<TopicBrokerInfo>> getTopicBrokerInfo(final ConcurrentMap<String, SubscriptionData> subTable,
                                                                         final String domain, final int putGet,
                                                                         final String consumerId, final String groupName)
            throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        ConcurrentMap<String, Set<TopicBrokerInfo>> result = new ConcurrentHashMap<>();
        if (subTable == null) {
            return result;
        }
        // One name-server lookup per subscribed topic; the first failure ends the whole call with
        // its exception and no partial result.
        for (String topic : subTable.keySet()) {
            TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(domain, null, null, putGet,
                    consumerId, groupName, clientConfig.getCluster());
            topicMapping.setTopic(topic);
            TopicPublishInfo info = getTopicRouteInfo(topicMapping);
            // Each topic gets its own copy of the broker set.
            result.put(topic, new HashSet<>(info.getTopicBrokerInfos()));
        }
        return result;
    }

    /**
     * Sends the consumer ack (cmd 2036) to the broker.
     */
    public void consumerAck(final TopicBrokerInfo brokerInfo, final ConsumerAck consumerAck) throws InterruptedException, TLQClientException {
        try {
            this.mQClientAPIImpl.submitConsumerAck(getAddr(brokerInfo), consumerAck, null, clientConfig.getConnectTimeoutMills());
        } catch (RemotingException | TLQBrokerException e) {
            throw new TLQClientException("consumer ack to broker [" + brokerInfo + "] failed", e);
        }
    }

    /**
     * Acknowledges the messages of a found pull result when the consumer acknowledges
     * automatically and the broker does not commit by itself.
     */
    public void consumerCommitAck(final PullResult pullResult, final TopicBrokerInfo brokerInfo) {
        // Only a FOUND result with a message list has anything to acknowledge.
        if (pullResult == null || pullResult.getPullStatus() != PullStatus.FOUND || pullResult.getMsgFoundList() == null) {
            return;
        }
        ConsumerRelationInfo relationInfo = getConsumerRelationInfo(pullResult.getConsumerId());
        // Goes from the result's consumer id to its relation, then to the group's consumer; a
        // missing link at any step acknowledges nothing.
        TLQConsumerInner consumer = relationInfo == null ? null : this.consumerTable.get(relationInfo.getConsumerGroup());
        if (consumer == null || !consumer.isAutoAck()) {
            return;
        }
        // A pull consumer that commits automatically is skipped, since its broker commits by
        // itself.
        if (consumer instanceof TLQConsumerPullInner && ((TLQConsumerPullInner) consumer).autoCommit()) {
            return;
        }
        List<MessageOffset> offsets = new ArrayList<>();
        // The ack lists the offset of each found message, in list order.
        for (MessageExt messageExt : pullResult.getMsgFoundList()) {
            offsets.add(messageExt.getOffset());
        }
        try {
            consumerAck(brokerInfo, pullResult.buildAck(offsets, null));
        } catch (Exception e) {
            log.error("consumer [{}] commit ack failed", pullResult.getConsumerId(), e);
        }
    }

    /**
     * Route of the put side for the mapping, from the cache or else from the name server; null
     * when the name server cannot give one.
     */
    public TopicPublishInfo tryToFindTopicPublishInfo(final TopicMapping topicMapping) {
        TopicPublishInfo info = this.topicPublishInfoTable.get(routeKey(topicMapping));
        // A cached route is used only while ok() holds; otherwise it is looked up again.
        if (info == null || !info.ok()) {
            info = updateTopicRouteInfoFromNameServer(topicMapping);
        }
        return info;
    }

    /**
     * Looks the route of the mapping up on the name server and caches it; null on failure.
     */
    public TopicPublishInfo updateTopicRouteInfoFromNameServer(final TopicMapping topicMapping) {
        try {
            TopicPublishInfo info = getTopicRouteInfo(topicMapping);
            String key = routeKey(topicMapping);
            // Route and mapping are stored under the same key so the refresh task can find the
            // mapping; a failed lookup leaves the old entries in place.
            this.topicPublishInfoTable.put(key, info);
            this.topicMappingTable.put(key, topicMapping);
            return info;
        } catch (Exception e) {
            log.error("update topic route info from name server failed, topic [{}]", topicMapping.getTopic(), e);
            return null;
        }
    }

    /**
     * Refreshes the cached producer routes and the consumers' subscriptions from the name server.
     */
    private void updateTopicRouteInfoFromNameServer() {
        // Iterates over the live map, so mappings added during a run may or may not be refreshed
        // in it.
        for (TopicMapping topicMapping : this.topicMappingTable.values()) {
            updateTopicRouteInfoFromNameServer(topicMapping);
        }
        // Consumer routes are not cached here: each subscribed topic is looked up again and a
        // failure on one topic does not stop the others.
        for (TLQConsumerInner consumer : this.consumerTable.values()) {
            if (consumer.getSubscriptionInner() == null) {
                continue;
            }
            for (String topic : consumer.getSubscriptionInner().keySet()) {
                TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(consumer.getDomain(), null, null,
                        consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getClusterName());
                topicMapping.setTopic(topic);
                try {
                    TopicPublishInfo info = getTopicRouteInfo(topicMapping);
                    // The consumer gets a fresh copy of the broker set.
                    consumer.updateTopicSubscribeInfo(topicMapping, new HashSet<>(info.getTopicBrokerInfos()));
                } catch (Exception e) {
                    log.warn("update route of topic [{}] for consumer [{}] failed: {}", topic, consumer.getConsumerId(), e.toString());
                }
            }
        }
    }

    /**
     * Route lookup (cmd 1) on the chosen name server; on a connection failure the next name server
     * of the list is chosen and tried once.
     */
    private TopicPublishInfo getTopicRouteInfo(final TopicMapping topicMapping)
            throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        try {
            return this.mQClientAPIImpl.getTopicRouteInfoFromNameServer(getChooseNamesrv(), getClientId(), topicMapping,
                    clientConfig.getConnectTimeoutMills());
        } catch (RemotingConnectException e) {
            // With fewer than two name servers there is no other one to try, so the failure
            // propagates.
            if (namesrvAddrList.size() < 2) {
                throw e;
            }
            // Moves to the next server, e.g. index 2 of 3 becomes 0; only one retry is made, its
            // failure propagates, and the new index stays for later calls.
            namesrvIndex = (namesrvIndex + 1) % namesrvAddrList.size();
            log.warn("name server unreachable, switch to [{}]", getChooseNamesrv());
            return this.mQClientAPIImpl.getTopicRouteInfoFromNameServer(getChooseNamesrv(), getClientId(), topicMapping,
                    clientConfig.getConnectTimeoutMills());
        }
    }

    private static String routeKey(final TopicMapping topicMapping) {
        // e.g. domain d1 and topic t1 give "d1%t1".
        return topicMapping.getDomain() + "%" + topicMapping.getTopic();
    }

    /**
     * Heartbeat (cmd 2000, with all producers and consumers of this client) to every broker a
     * producer or consumer is registered with.
     */
    private void sendHeartbeatToAllBroker() {
        // The union sends one heartbeat per broker per run, even when several producers or
        // consumers are registered with it.
        Set<String> addrs = new HashSet<>();
        for (Set<String> s : this.clientRegisterBrokerTable.values()) {
            addrs.addAll(s);
        }
        for (Set<String> s : this.consumerRegisterBrokerTable.values()) {
            addrs.addAll(s);
        }
        if (addrs.isEmpty()) {
            return;
        }
        // Built once per run and reused for every broker.
        HeartbeatData heartbeatData = prepareHeartbeatData();
        for (String addr : addrs) {
            try {
                this.mQClientAPIImpl.sendHearbeatForWorking(addr, heartbeatData, clientConfig.getConnectTimeoutMills());
            } catch (Exception e) {
                log.warn("send heartbeat to broker [{}] failed: {}", addr, e.toString());
            }
        }
    }

    private HeartbeatData prepareHeartbeatData() {
        HeartbeatData heartbeatData = new HeartbeatData();
        heartbeatData.setClientId(getClientId());
        for (Map.Entry<String, TLQProducerInner> entry : this.producerTable.entrySet()) {
            ProducerData producerData = new ProducerData();
            // Producers are described by group name only.
            producerData.setGroupName(entry.getKey());
            heartbeatData.getProducerDataSet().add(producerData);
        }
        for (Map.Entry<String, TLQConsumerInner> entry : this.consumerTable.entrySet()) {
            TLQConsumerInner consumer = entry.getValue();
            ConsumerData consumerData = new ConsumerData();
            consumerData.setGroupName(entry.getKey());
            consumerData.setPullType(consumer.getPullType());
            consumerData.setMessageModel(consumer.getMessageModel());
            consumerData.setAllocateMessageQueueStrategy(consumer.getAllocateStrategy());
            List<Resource> resources = new ArrayList<>();
            // A consumer without subscriptions is sent with an empty resource list.
            if (consumer.getSubscriptionInner() != null) {
                for (String topic : consumer.getSubscriptionInner().keySet()) {
                    Resource resource = new Resource();
                    resource.setDomain(consumer.getDomain());
                    resource.setTopic(topic);
                    resources.add(resource);
                }
            }
            consumerData.setResource(resources);
            heartbeatData.getConsumerDataSet().add(consumerData);
        }
        return heartbeatData;
    }

    public String getAddr(final TopicBrokerInfo brokerInfo) {
        return brokerInfo == null ? null : IpUtils.getAddr(brokerInfo);
    }

    public String findBrokerAddressInPublish(final TopicBrokerInfo brokerInfo) {
        return getAddr(brokerInfo);
    }

    public String getChooseNamesrv() {
        if (namesrvAddrList.isEmpty()) {
            // When no address was parsed, the raw configured value is returned as it is.
            return clientConfig.getNamesrvAddr();
        }
        // The modulo keeps the index within the list.
        return namesrvAddrList.get(namesrvIndex % namesrvAddrList.size());
    }

    public TLQClientAPIImpl getMQClientAPIImpl() {
        return mQClientAPIImpl;
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    /**
     * Client id sent on the wire.
     */
    public String getClientId() {
        return clientConfig.getClientId();
    }

    public String getBalanceMode() {
        return BALANCE_MODE;
    }
}
