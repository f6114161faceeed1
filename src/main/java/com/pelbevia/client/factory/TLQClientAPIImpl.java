/*
 * Turns producer, consumer, pull and admin operations into encoded RemotingCommand requests and
 * sends them through one RemotingClient. That client is UDP or Netty, as the configured protocol
 * type picks in the constructor. Most methods fill a BuildMessage, a request object or an
 * attribute map, let VersionController adapt it for the target address where that call appears,
 * encode it, send it sync, async or oneway, and map the status to a result, an AdminResult or an
 * exception. Admin calls put protobuf bytes under REQUEST_DATA and read RESPONSE_DATA back. Async
 * sends share one attempt counter along their retry chain, refresh routes through
 * TLQClientInstance, and end in the after-send hook and the callback.
 */
package com.pelbevia.client.factory;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.RegisterResult;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.acl.AclAuthItem;
import com.pelbevia.client.remoting.acl.AclAuthkey;
import com.pelbevia.client.remoting.acl.AclClientRPCHook;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.HeartbeatData;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.netty.NettyRemotingClient;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.udp.UdpRemotingClient;
import com.pelbevia.client.remoting.version.ClientVersionProcessor;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.client.request.common.ServiceBrokerInfo;
import org.apache.commons.collections.CollectionUtils;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import io.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import com.pelbevia.client.common.DomainTopicSet;
import com.pelbevia.client.remoting.body.TopicInfo;
import com.pelbevia.client.remoting.body.TopicList;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.TopicConfig;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import com.pelbevia.client.remoting.body.BrokerAclAccount;
import com.pelbevia.client.remoting.body.NamespacePerms;
import com.pelbevia.client.remoting.body.Perms;
import com.pelbevia.client.remoting.body.GroupProgress;
import com.pelbevia.client.remoting.body.NsTopicGroups;
import com.pelbevia.client.remoting.body.TopicGroup;
import com.pelbevia.client.remoting.body.TopicNamespace;
import com.pelbevia.htp.client.proto.ClientBroker;
import java.util.Objects;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.client.remoting.body.MsgTopicInfo;
import com.pelbevia.client.remoting.body.NsTopicGroupProgress;
import com.pelbevia.client.remoting.body.TopicGroupProgress;
import java.util.Enumeration;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.message.MessageServerMsgId;
import com.pelbevia.client.remoting.body.ScheduleMsgInfo;
import com.pelbevia.client.remoting.body.ScheduleMsgStatistic;
import com.pelbevia.client.remoting.protocol.RequestInfo;
import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.common.BrokerRaftInfo;
import com.pelbevia.client.message.MessageConsumerStats;
import com.pelbevia.client.remoting.body.ConsumerStats;
import com.pelbevia.client.remoting.body.DiskIoStats;
import com.pelbevia.client.remoting.body.NetIoStats;
import com.pelbevia.client.remoting.body.NsTopicGroup;
import com.pelbevia.client.remoting.body.ProcessResource;
import com.pelbevia.client.remoting.body.ServerResource;
import com.pelbevia.htp.client.proto.Metrics;
import com.pelbevia.client.message.MessageClientId;
import com.pelbevia.client.remoting.body.ClientInstanceInfo;
import com.pelbevia.client.remoting.body.GroupFilterRule;
import com.pelbevia.client.remoting.body.ProducerAndConsumerClient;
import com.pelbevia.client.utils.DateUtil;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.consumer.QueryGroupProgressResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.RollbackByTimeRequest;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.ConsumerRollBack;
import com.pelbevia.client.message.FileRequest;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageRequest;
import com.pelbevia.client.message.QueryGroupProgressRequest;
import com.pelbevia.client.message.Request;
import com.pelbevia.client.message.SplitFileMessage;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.remoting.BaseInvokeCallback;
import com.pelbevia.client.remoting.ResponseFuture;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.request.common.RequestCallback;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.RequestorResp;
import com.pelbevia.client.request.common.SendRequestResult;
import com.pelbevia.client.request.inner.RequestProducer;
import com.pelbevia.client.trace.hook.ConsumeMessageContext;
import com.pelbevia.client.trace.hook.SendMessageContext;
import com.pelbevia.client.utils.Validators;
import java.util.concurrent.atomic.AtomicInteger;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import java.util.Iterator;
import org.jetbrains.annotations.NotNull;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.PullFileCallback;
import com.pelbevia.client.consumer.PullFileResult;
import com.pelbevia.client.consumer.common.DownloadRequest;
import com.pelbevia.client.consumer.common.DownloadResponse;
import com.pelbevia.client.message.DownloadFileRequest;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.remoting.RemotingSerializable;
import com.pelbevia.client.remoting.common.SystemProperties;
import com.pelbevia.client.remoting.exception.RemotingCommandException;
import com.pelbevia.client.admin.OffsetAndTimestamp;
import com.pelbevia.client.admin.TopicPartition;
import com.pelbevia.client.admin.common.FetchTopicPartitionRequest;
import com.pelbevia.client.common.CNTopicZoneDataInfo;
import com.pelbevia.client.common.CNTopicZoneInfo;
import com.pelbevia.client.consumer.common.FetchCommittedOffsetRequest;
import com.pelbevia.client.consumer.common.TopicCommitOffset;
import com.pelbevia.client.exception.RequestTimeoutException;
import com.pelbevia.client.message.CommitOffsetRequest;
import com.pelbevia.client.message.TopicExistRequest;
import com.pelbevia.client.message.TopicUpdateRequest;
import com.pelbevia.client.remoting.common.RemotingHelper;
import com.pelbevia.client.request.common.BrokerInfo;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;


/**
 * An instance keeps no per-request state beyond a few shared pieces: the transport, the ACL
 * failure table, the version controller's per-address protocol table and the ack log counter. One
 * instance therefore serves every producer, consumer and admin call routed to it. Methods affect
 * each other only through those pieces, through the route lookup that feeds protocol lists to the
 * controller, and through the async retry helpers that call back into the send methods.
 */
public class TLQClientAPIImpl {
    private static final  Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    /**
     * Chosen once in the constructor from the protocol type and never replaced. Every request in
     * this class leaves through it, so its channel table, registered processors, RPC hooks and
     * in-flight counters are shared by all callers of this instance.
     */
    private final RemotingClient remotingClient;//用于底层的操作

    /**
     * Read at call time rather than copied. Credentials, topic diffusion, network card name,
     * dead-letter topic, reconsume limit, cluster, connect timeout and the attribute parsing flag
     * all come from here on each request, so the same object stays in use for the life of this
     * instance.
     */
    private final ClientConfig clientConfig;

    /**
     * Created in the constructor with processors for three request codes. Route lookups store
     * protocol lists per address into it, and versionControl reads them to adjust an outgoing
     * message for its target address, which is why every versionControl call here comes before
     * encoding.
     */
    private final VersionController versionController;
    /**
     * The same map instance is handed to AclClientRPCHook when authority intercept is on and is
     * returned by getAclFailItem, so the hook and outside callers read and write one table keyed
     * by AclAuthkey. It is sized for 128 entries up front.
     */
    private final ConcurrentHashMap<AclAuthkey, AclAuthItem> aclFaultItem= new ConcurrentHashMap<>(128);

    /**
     * 长链接消费模式控制
     */
    protected long consumerAckControlTimes = 0;

    /**
     * Order matters here. The protocol type is copied into nettyClientConfig first, because the
     * transport choice below and the transport itself both read it from that object, not from
     * clientConfig.
     */
    public TLQClientAPIImpl(final NettyClientConfig nettyClientConfig,
                            final ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        nettyClientConfig.setProtocolType(this.clientConfig.getProtocolType());
        // Only ProtocolType.UDP selects the datagram client; every other value falls to the Netty
        // client.
        if (nettyClientConfig.getProtocolType() == ProtocolType.UDP) {
            this.remotingClient = new UdpRemotingClient(nettyClientConfig);
        } else {
            this.remotingClient = new NettyRemotingClient(nettyClientConfig);
        }

        this.versionController = new VersionController();
        // Goes through the protected, overridable method, so a subclass can register other codes.
        // Because it runs inside the constructor, an override runs before the subclass's own field
        // initializers.
        registerVersionProcessor(versionController);
        // 开启鉴权开关
        if (clientConfig.accountExist() && clientConfig.getAuthorityIntercept()) {
            // The hook is attached only when an account exists and authority intercept is on. It
            // receives aclFaultItem, so failures it records land in the table this class exposes.
            // Without both flags, requests carry credentials only where a method sets them on the
            // message itself.
            this.remotingClient.registerRPCHook(new AclClientRPCHook(clientConfig, this.aclFaultItem));
        }
    }

    /**
     * 为指定的请求码注册客户端版本控制处理器
     */
    protected void registerVersionProcessor(VersionController versionController) {
        // A single ClientVersionProcessor instance is registered for all three codes, so any state
        // it keeps is shared across them. The third code is MessageUtils.SEND_MESSAGE_COMMAND, the
        // same code sendMessage stamps on every produced message.
        ClientVersionProcessor clientVersionProcessor=new ClientVersionProcessor();
        versionController.registerProcessor(2110, clientVersionProcessor);
        versionController.registerProcessor(2116, clientVersionProcessor);
        versionController.registerProcessor(MessageUtils.SEND_MESSAGE_COMMAND, clientVersionProcessor);
    }

    /**
     * Registers a handler on the transport for requests that arrive with this code. It is separate
     * from the version processors, which live in the controller and only adjust outgoing messages.
     */
    public void registerProcessor(int requestCode, NettyRequestProcessor processor) {
        this.remotingClient.registerProcessor(requestCode, processor);
    }

    /**
     * Returns the live map, not a copy. Entries the ACL hook writes are visible at once, and
     * removals made by a caller affect what the hook sees.
     */
    public ConcurrentHashMap<AclAuthkey, AclAuthItem> getAclFailItem() {
        return aclFaultItem;
    }
    public RemotingClient getRemotingClient() {
        return remotingClient;
    }

    /**
     * Delegates to the transport. The start and both shutdown forms add no work of their own.
     */
    public void start() {
        this.remotingClient.start();
    }

    public void shutdown() {
        this.remotingClient.shutdown();
    }

    public void shutdown(long awaitTime) {
        this.remotingClient.shutdown(awaitTime);
    }

    /**
     * Returns the channel for addr, creating the connection when none exists.
     * registerOrUnRegisterClient and registerOrUnRegisterRequest call it before sending so they
     * can read the local socket address off the channel.
     */
    public Channel getAndCreateConnection( String addr) throws InterruptedException, RemotingConnectException {
        return this.remotingClient.getAndCreateConnection(addr);
    }

    /**
     * 注册管理端客户端
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @param identifier
     * @param username
     * @param password
     * @param registerType
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     */

    public RegisterResult registerClientForManager(final String addr,
                                                   final String clientId,
                                                   final long timeoutMillis,
                                                   final long identifier,
                                                   final String username,
                                                   final String password,
                                                   final ClientRegisterType registerType
    )
            throws RemotingException, InterruptedException, TLQBrokerException, TLQClientException {

        // Manager registration goes through the shared path with command type 0 and the given
        // register type. Success returns an empty RegisterResult, and any other status throws
        // TLQBrokerException.
        return registerOrUnRegisterClient(addr, clientId, timeoutMillis, 0, identifier, username, password, registerType);
    }

    // 反注册管理端客户端
    public RegisterResult unRegisterClientForManager(final String addr,
                                                     final String clientId,
                                                     final long timeoutMillis,
                                                     final long identifier,
                                                     final String username,
                                                     final String password,
                                                     final ClientRegisterType registerType)
            throws RemotingException, InterruptedException, TLQBrokerException, TLQClientException {
        // Same shared path as registerClientForManager with command type 2002. unRegisterConsumer
        // and unRegisterProducer also send 2002, but they build the message directly, with a group
        // name and putGet instead of the BuildMessage fields.
        return registerOrUnRegisterClient(addr, clientId, timeoutMillis, 2002, identifier, username, password, registerType);
    }
    /**
     * 注册代理客户端
     *
     * @param addr           地址
     * @param clientId       客户端id
     * @param timeoutMillis  超时设置
     * @param identifier     服务id
     * @param username       账号
     * @param password       密码
     * @return 注册结果
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     */
    public RegisterResult registerClientForWorking(final String addr,
                                                   final String clientId,
                                                   final long timeoutMillis,
                                                   final long identifier,
                                                   final String username,
                                                   final String password)
            throws RemotingException, InterruptedException, TLQBrokerException, TLQClientException {
        // Worker registration uses command type 1001 and a null register type, so BuildMessage
        // carries no register type for this request. The local address of the channel is still
        // filled in by the shared path.
        return registerOrUnRegisterClient(addr, clientId, timeoutMillis, 1001, identifier, username, password, null);
    }

    /**
     * 反注册代理客户端
     *
     * @param addr              地址
     * @param clientId          客户端id
     * @param timeoutMillis     超时设置
     * @param identifier        服务id
     * @param username          账号
     * @param password          密码
     * @return 注册结果
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     */

    public RegisterResult unRegisterClientForWorking(final String addr, final String clientId,
                                               final long timeoutMillis,
                                               final long identifier, final String username,
                                               final String password)
            throws RemotingException, InterruptedException, TLQBrokerException, TLQClientException {
        // Mirrors registerClientForWorking with command type 1002. Username and password travel in
        // the message, and the local channel address is added by the shared path.
        return registerOrUnRegisterClient(addr, clientId, timeoutMillis, 1002, identifier, username, password, null);
    }


    /**
     * 注册消费者，总是以应答状态码抛出 TLQBrokerException
     *
     * @param addr              地址
     * @param clientId          客户端id
     * @param groupName         消费组
     * @param topic             主题
     * @param consumerId        消费者id
     * @param domain            namespace
     * @param timeoutMillis     超时时间
     * @param identifier        服务id
     * @param type              消息模型类型
     * @param subscribeType     订阅类型
     * @throws RemotingException
     * @throws TLQBrokerException
     * @throws InterruptedException
     */
    @Deprecated
    public boolean registerConsumer(final String addr,
                                    final String clientId,
                                    final String groupName,
                                    final String topic,
                                    final String consumerId,
                                    final String domain,
                                    final long timeoutMillis,
                                    final long identifier,
                                    final ModeType type,
                                    final SubscribeType subscribeType
    )
            throws RemotingException, TLQBrokerException, InterruptedException {
        // Builds command 1005 through MessageUtils with client, group, topic, consumer id, domain,
        // mode and subscribe type. It is sent without versionControl and without the configured
        // credentials.
        final CommonMessage commonMessage = MessageUtils.registerAndUnRegisterConsumer(clientId,groupName,topic,consumerId,domain,type,subscribeType,1005,identifier);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        // The reply's status code is what ends up in the exception below, together with the broker
        // remark that ResponseCode maps it to.
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
       throw new TLQBrokerException(response.getStatusCode(),
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,
                        response.getStatusCode()));
    }

    /**
     * 注册服务端，总是以应答状态码抛出 TLQBrokerException
     *
     * @param addr
     * @param clientId
     * @param consumerId
     * @param svcname
     * @param timeoutMillis
     * @param identifier
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     */
    @Deprecated
    public boolean registerServer(final String addr, final String clientId, final String consumerId,
                                  final String svcname, final long timeoutMillis,
                                  final long identifier)
            throws RemotingException, InterruptedException, TLQBrokerException {
       // Command 1017 carrying the service name. Like the other older register calls, it skips
       // versionControl and the configured account.
       final CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(clientId,consumerId,svcname,1017,identifier);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        throw new TLQBrokerException(response.getStatusCode(),
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,
                        response.getStatusCode()));
    }
    /**
     * 反注册消费者
     * @param addr
     * @param clientId
     * @param consumerGroup
     * @param username
     * @param password
     * @param timeoutMillis
     * @throws RemotingException
     * @throws InterruptedException
     */
    public void unRegisterConsumer(final String addr, final String clientId,final String consumerGroup,
                                               final String username, final String password,
                                               final long timeoutMillis)
            throws RemotingException, InterruptedException, TLQClientException, TLQBrokerException {

        // Built field by field instead of through MessageUtils. Username and password are
        // therefore set on the message itself, before versionControl sees it and before encoding.
        final CommonMessage commonMessage = new CommonMessage();
        commonMessage.setCommandType(2002);
        commonMessage.setClientId(clientId);
        commonMessage.setGroupName(consumerGroup);
        // This field is the only difference from unRegisterProducer, which sends the same command
        // type 2002 with putGet 0.
        commonMessage.setPutGet(1);
        commonMessage.setUsername(username);
        commonMessage.setPassword(password);
        // Runs after every field is set, so any change the controller makes for this address is
        // part of the encoded bytes.
        versionController.versionControl(commonMessage,addr);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        // The status is logged and not checked. The method returns normally whatever the broker
        // answered; only transport errors and interruption reach the caller as exceptions.
        log.info(addr+" statusCode="+response.getStatusCode());
    }

    /**
     * 注册生产者，总是以应答状态码抛出 TLQBrokerException
     *
     * @param addr          地址
     * @param clientId      客户端id
     * @param domain        namespace
     * @param modeType      消息模型类型
     * @param topic         主题
     * @param producerId    生产者id
     * @param identifier    服务id
     * @param timeoutMillis 超时时间
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     */

    @Deprecated
    public boolean registerProducer(final String addr, final String clientId, final String domain,
                                    final ModeType modeType, final String topic,
                                    final String producerId, final long identifier,
                                    final long timeoutMillis)
            throws RemotingException, InterruptedException, TLQBrokerException {

        // Command 1003 through MessageUtils.registerProducer with domain, mode, topic and producer
        // id. No versionControl or credentials are added.
        final CommonMessage commonMessage = MessageUtils.registerProducer(clientId,domain,modeType,topic,producerId,1003,identifier);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        throw new TLQBrokerException(response.getStatusCode(),
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,
                        response.getStatusCode()));
    }

    /**
     * 反注册服务端，总是以应答状态码抛出 TLQBrokerException
     *
     * @param addr 地址
     * @param clientId 客户端id
     * @param consumerId 消费者id
     * @param timeoutMillis 超时设置
     * @param identifier 服务id
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     */
    @Deprecated
    public boolean unRegisterServer(final String addr,
                                    final String clientId,
                                    final String consumerId,
                                    final long timeoutMillis,
                                    final long identifier)
            throws RemotingException, InterruptedException, TLQBrokerException {

        // Reuses the server register builder with a null service name and command 1018, so the
        // request names only the client and consumer ids.
        final CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(clientId,consumerId,null,1018,identifier);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        throw new TLQBrokerException(response.getStatusCode(),
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,
                        response.getStatusCode()));
    }
    /**
     * 反注册生产者
     */
    public void unRegisterProducer(final String addr, final String clientId,final String producerGroup,
                                               final String username, final String password,
                                               final long timeoutMillis)
            throws RemotingException, InterruptedException, TLQBrokerException, TLQClientException {

        // Same layout as unRegisterConsumer, with the producer group in the group name field.
        final CommonMessage commonMessage = new CommonMessage();
        commonMessage.setCommandType(2002);
        commonMessage.setClientId(clientId);
        commonMessage.setGroupName(producerGroup);
        // putGet 0 here against 1 in unRegisterConsumer; everything else in the two messages is
        // built the same way.
        commonMessage.setPutGet(0);
        commonMessage.setUsername(username);
        commonMessage.setPassword(password);
        versionController.versionControl(commonMessage,addr);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        // As in unRegisterConsumer, the status is only logged. It never becomes an exception or a
        // return value.
        log.info(addr+" statusCode="+response.getStatusCode());
    }


    /**
     * 注册请求客户端，总是以应答状态码抛出 TLQBrokerException
     *
     * @param addr          地址
     * @param clientId      客户端id
     * @param producerId    生产者id
     * @param identifier    服务id
     * @param timeoutMillis 超时设置
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     */
    public boolean registerClienter(final String addr, final String clientId,
                                    final String producerId, final long identifier,
                                    final long timeoutMillis)
            throws RemotingException, InterruptedException, TLQBrokerException {


        // Command 1015 through the request builder. unRegisterClient uses the same builder with
        // 1016 and the same kind of arguments.
        final CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(clientId,producerId,1015,identifier);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        throw new TLQBrokerException(response.getStatusCode(),
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,
                        response.getStatusCode()));
    }

    /**
     * 注册 or 反注册 通用方法
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @param commandType
     * @param identifier
     * @param username
     * @param password
     * @param registerType
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     * @throws TLQBrokerException
     */

    private RegisterResult registerOrUnRegisterClient(final String addr,
                                         final String clientId,
                                         final long timeoutMillis,
                                         final int commandType,
                                         final long identifier,
                                         final String username,
                                         final String password,
                                         final ClientRegisterType registerType)
            throws InterruptedException, RemotingTimeoutException,
            RemotingSendRequestException, RemotingConnectException, TLQBrokerException, TLQClientException {

        // Every value is copied into one BuildMessage, and registerType stays null for the worker
        // calls. MessageUtils.bulidMessage then turns the whole builder into the CommonMessage
        // that is sent.
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        buildMessage.setUsername(username);
        buildMessage.setPassword(password);
        // The connection is opened or reused first so the request can report the local address and
        // port of the very channel it travels on. A connect failure throws before anything is
        // sent.
        final Channel channel = getAndCreateConnection(addr);
        // A null channel leaves ipaddr and port at their BuildMessage defaults, and the request is
        // still sent through invokeSync.
        if(channel!=null) {
            InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();
            // The local host address string is packed by IpUtils.IpToInt into the integer field
            // the message holds. The port is the local port of this connection.
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }
        // No versionControl call here, unlike the route and heartbeat paths, so the message goes
        // out in the builder's own layout for every address.
        final CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        // Success is compared with the protobuf SUCCESS number and returns a fresh, empty
        // RegisterResult. Every other status throws TLQBrokerException carrying the status and its
        // broker remark.
        if (CommonHeader.StatusCode.SUCCESS.getNumber() == response.getStatusCode()) {
                return new RegisterResult();
        }
        throw new TLQBrokerException(response.getStatusCode(),
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,
                        response.getStatusCode()));
    }

    /**
     * 反注册client，总是以应答状态码抛出 TLQBrokerException
     *
     * @param addr          地址
     * @param clientId      客户端id
     * @param producerId    生产者id
     * @param identifier    服务id
     * @param timeoutMillis 超时时间
     * @throws RemotingException
     * @throws InterruptedException
     * @throws TLQBrokerException
     */
    @Deprecated
    public boolean unRegisterClient(final String addr, final String clientId,
                                    final String producerId, final long identifier,
                                    final long timeoutMillis)
            throws RemotingException, InterruptedException, TLQBrokerException {
        // Command 1016 through the same builder as registerClienter, sent without versionControl
        // or credentials.
        final CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(clientId,producerId,1016,identifier);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        throw new TLQBrokerException(response.getStatusCode(),
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,
                        response.getStatusCode()));
    }

    @Deprecated
    public ServiceBrokerInfo sendRequetstHearbeatForManager(String addr, String clientId, ClientRegisterType registerType, long timeoutMillis) throws InterruptedException, RemotingException {
        // REPLY_CLUSTER selects command 14 and every other register type 10. Because equals is
        // called on registerType, a null register type throws NullPointerException before anything
        // is sent.
        return sendRequestHearbeatToManager(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 14 : 10);
    }

    // 请求应答集群与普通集群的心跳放在这里一起处理
    @Deprecated
    private ServiceBrokerInfo sendRequestHearbeatToManager(final String addr, final String clientId, final long timeoutMillis,
                                                           int commandType) throws InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Only forwards the command type the caller chose.
        return sendRequestReplyHearbeat(addr, clientId, timeoutMillis, commandType);
    }

    /**
     * 发送请求应答心跳
     *
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @param cmdtype  10,14
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    @Deprecated
    private ServiceBrokerInfo sendRequestReplyHearbeat(final String addr,
                                                       final String clientId,
                                                       final long timeoutMillis, int cmdtype) throws InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Only the command type and client id are set, so no credentials or local address go into
        // this heartbeat.
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(cmdtype);
        buildMessage.setClientId(clientId);
        return getRequestReplyBrokInfo(addr, timeoutMillis, buildMessage);
    }

    @Deprecated
    private ServiceBrokerInfo getRequestReplyBrokInfo(String addr, long timeoutMillis, BuildMessage buildMessage) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // The request-reply builder gets a null service name for heartbeats.
        final CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage, null);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        assert response != null;
        ServiceBrokerInfo serviceBrokerInfo = new ServiceBrokerInfo();
        commonMessage.getCommandType();
        return serviceBrokerInfo;
    }

    // 向 broker 发送工作心跳
    public boolean sendHearbeatForWorking(final String addr, final HeartbeatData heartbeatData, final long timeoutMillis)
            throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // The caller's HeartbeatData is changed in place. Command 2000 and the configured username
        // and password overwrite whatever it held, so a reused object keeps these values
        // afterwards.
        heartbeatData.setCommandType(2000);
        heartbeatData.setUsername(this.clientConfig.getUsername());
        heartbeatData.setPassword(this.clientConfig.getPassword());
        // versionControl runs after the credentials are set and before encoding, so any change for
        // this address applies to the finished heartbeat.
        this.versionController.versionControl(heartbeatData,addr);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(heartbeatData);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        assert response != null;
        // SUCCESS returns true, and any other status throws TLQBrokerException with the broker
        // remark, so this method never returns false.
        if (CommonHeader.StatusCode.SUCCESS.getNumber() == response.getStatusCode()) {
            return true;
        }
        throw new TLQBrokerException(response.getStatusCode(),
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,
                        response.getStatusCode()));
    }


    /**
     * 向 namesvr 查询主题路由，并把可用的 broker 信息填入 topicPublishInfo
     *
     * @param addr
     * @param timeoutMillis
     * @param topicPublishInfo
     * @param buildMessage
     * @param putGet
     * @return
     */
    private TopicPublishInfo getTopicPublishInfo(String addr, long timeoutMillis, TopicPublishInfo topicPublishInfo
            , BuildMessage buildMessage, int putGet) throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, TLQClientException {

       // The route request is built from buildMessage. Its command type drives the switch below,
       // and only type 1 is parsed, so any other type returns topicPublishInfo exactly as passed
       // in once the call completes.
       final CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        // Adapted for the name server address before encoding, using the protocol list an earlier
        // lookup stored for that address, if any.
        this.versionController.versionControl(commonMessage,addr);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        assert response != null;
        switch (commonMessage.getCommandType()) {
            case 1:

                // The decoded body can be null. In that case nothing is checked or added, not even
                // the status, and the caller gets its TopicPublishInfo back unchanged.
                final ClientNamesvr.CnTopicRouteResp routeResp = (ClientNamesvr.CnTopicRouteResp) response.getMessage();
                if (routeResp!=null) {
                    // The status is examined only once a body exists. A failure logs and throws
                    // TLQClientException with the remark from the name server code table.
                    if (ResponseCode.SUCCESS.getStateCode()!=response.getStatusCode()){
                        log.error("exception {}", "Error codes :" +response.getStatusCode()+"，Exception :"+ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));
                        throw new TLQClientException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));
                    }
                    // An empty broker list or an empty route list each aborts with its own
                    // message, before any entry is added to topicPublishInfo.
                    if (CollectionUtils.isEmpty(routeResp.getBrokerInfoList())) {
                        log.error("BrokerConfigInfo is null");
                        throw new TLQClientException("BrokerConfigInfo is null",null);
                    }
                    if (CollectionUtils.isEmpty(routeResp.getTopicRouteList())) {
                        log.error("TopicRouteInfo is null");
                        throw new TLQClientException("TopicRouteInfo is null",null);
                    }

                    // Gathers, across every topic route, the route entries whose broker index list
                    // is empty. These are entries that point at no broker group at all.
                    List<ClientNamesvr.TopicRouteInfo> emptyRouteInfoList = routeResp.getTopicRouteList().stream()
                            .flatMap(i -> i.getRouteInfoList().stream())
                            .filter(j -> CollectionUtils.isEmpty(j.getBrokerIndexList()))
                            .collect(Collectors.toList());
                    // Empty entries fail the lookup unless topic diffusion is on or the requested
                    // topic begins with the retry or dead-letter prefix. Example: topic orders has
                    // no indexes and diffusion is off, so the call throws naming orders. With
                    // diffusion on it continues, and filterBrokerIndex may still admit brokers
                    // that auto-create topics.
                    if (CollectionUtils.isNotEmpty(emptyRouteInfoList) && !clientConfig.getTopicDiffusion()
                            && !(buildMessage.getTopic().startsWith("%RETRY%_")) && !(buildMessage.getTopic().startsWith("%DLQ%_"))
                    ) {
                        // The names of all empty entries are trimmed and joined with commas, so
                        // entries a and b give a,b in both the log line and the exception text.
                        String topic = emptyRouteInfoList
                                .stream()
                                .map(i -> i.getTopic().toStringUtf8().trim())
                                .collect(Collectors.joining(","));
                        log.error("The namespace【{}】/topic 【{}】 not exist, need create", commonMessage.getDomain(), topic);
                        throw new TLQClientException("The domain【" + commonMessage.getDomain() + "】/topic  【" + topic + "】  not exist, need create", null);
                    }

                    //add broker info namespace 到 topic
                    routeResp.getTopicRouteList().forEach(o -> o.getRouteInfoList()
                            .forEach(i -> {
                                //根据broker配置路由brokerconfiginfo 的index进行遍历判断
                                for (int index = 0; index < (routeResp.getBrokerInfoList().size()); index++) {
                                    // index is the broker's position in the response's broker
                                    // list, which is what each route entry's broker index list
                                    // refers to. filterBrokerIndex compares against that position,
                                    // so the order of the list from the name server carries
                                    // meaning.
                                    ClientNamesvr.BrokerConfigInfo brokerConfigInfo = routeResp.getBrokerInfoList().get(index);
                                    // A null config, or a broker whose IP trims to empty, is
                                    // skipped even when its index is listed.
                                    if (brokerConfigInfo != null && !(brokerConfigInfo.getIp().toStringUtf8().trim().isEmpty())
                                            && filterBrokerIndex(putGet, i.getBrokerIndexList(), index, brokerConfigInfo.getAutoCreateTopic())
                                    ) {
                                        // One TopicBrokerInfo is added for each pair of route
                                        // entry and broker that passes. A broker that serves two
                                        // topics of the response therefore appears twice, once per
                                        // topic.
                                        TopicBrokerInfo topicBrokerInfo = new TopicBrokerInfo();
                                        topicBrokerInfo.setDomain(o.getDomain().toStringUtf8().trim());
                                        topicBrokerInfo.setTopicName(i.getTopic().toStringUtf8().trim());
                                        topicBrokerInfo.setIp(brokerConfigInfo.getIp().toStringUtf8().trim());
                                        // startsWith looks only at the text. With network card
                                        // eth0, fe80::1 becomes fe80::1%eth0, while an address
                                        // spelled with an upper-case FE80 prefix is left as it is.
                                        if (topicBrokerInfo.getIp().startsWith("fe80")) {
                                            // 链路本地 ipv6 地址需附加网卡名
                                            topicBrokerInfo.setIp(topicBrokerInfo.getIp() + "%" + clientConfig.getNetWorkCard());
                                        }
                                        topicBrokerInfo.setPort(brokerConfigInfo.getPort());
                                        topicBrokerInfo.setAutoCreateTopic(brokerConfigInfo.getAutoCreateTopic());
                                        topicBrokerInfo.setState(brokerConfigInfo.getBrokerStatus());
                                        topicBrokerInfo.setCluster(brokerConfigInfo.getClusterName().toStringUtf8().trim());
                                        topicBrokerInfo.setBrokerName(brokerConfigInfo.getBrokerName().toStringUtf8().trim());
                                        // The stored limit is the reported value times 1024, so a
                                        // reported 4096 is stored as 4194304.
                                        topicBrokerInfo.setMsgLimitSize(brokerConfigInfo.getMsgLimitSize() * 1024);
                                        // Entries are appended to the caller's object and never
                                        // replace earlier ones, so passing the same info twice
                                        // leaves duplicates.
                                        topicPublishInfo.getTopicBrokerInfos().add(topicBrokerInfo);
                                        // Stores the broker's protocol list, wrapped unmodifiable,
                                        // under the address IpUtils.getAddr builds from this
                                        // entry. Later versionControl calls aimed at that broker
                                        // read it to adapt messages.
                                        versionController.putHtpProtoTable(IpUtils.getAddr(topicBrokerInfo),
                                                Collections.unmodifiableList(brokerConfigInfo.getBrokerProtocolList()));
                                    }
                                }
                            })
                    );
                    // The name server's own protocol list is stored under the queried address,
                    // after all broker entries are processed.
                    versionController.putHtpProtoTable(addr, Collections.unmodifiableList(routeResp.getNamesvrProtocolList()));
                }
                break;
            default:
                break;
        }
        return topicPublishInfo;
    }





    /**
     * For putGet 1, or any value other than 0, a broker passes exactly when its index is listed.
     * For putGet 0 an unlisted broker also passes when topic diffusion is on and that broker
     * auto-creates topics. Example: with list [0,1], index 1 passes always, and index 2 passes
     * only under both of those conditions.
     */
    private boolean filterBrokerIndex(final int putGet,final List<Integer> brokerIndexList, final int index,final boolean autoCreateTopic) {
        //包含该Broker组时有效
        //putGet为0且未包含该Broker组时，仅在开启topicDiffusion且autoCreateTopic为true时有效
        return (0 == putGet && !brokerIndexList.contains(index) && clientConfig.getTopicDiffusion() && autoCreateTopic)
                || brokerIndexList.contains(index)
                || (1 == putGet && brokerIndexList.contains(index));
    }


    /**
     * Admin requests are built as a map from CommonHeader.HtpAttrType names to values: admin code,
     * operation and protobuf bytes under REQUEST_DATA. MessageEncoderUtils encodes the map
     * together with the optional access properties.
     */
    public AdminResult createTopic(final String addr,final String topicName,final String domainName,final long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String,Object> map = new HashMap<>();

        map.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        map.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.CREATE_OP.name());

        TopicConfig.HtpTopicConfig.Builder topicBuilder = TopicConfig.HtpTopicConfig.newBuilder();

        // Names are sent with a trailing NUL, so orders becomes orders\0. Names read back from
        // replies pass through String.trim, which removes that NUL because it sorts below the
        // space character.
        topicBuilder.setName(ByteString.copyFromUtf8(topicName+"\0"));

        Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();

        domainBuilder.setDomainName(ByteString.copyFromUtf8(domainName+"\0"));

        // One domain holding one topic is nested into bn_topic_config_proto_data, whose bytes
        // become REQUEST_DATA.
        domainBuilder.addTopicConfigs(topicBuilder);

        Broker.bn_topic_config_proto_data.Builder dataBuilder = Broker.bn_topic_config_proto_data.newBuilder();

        dataBuilder.addDomainConfigs(domainBuilder);

        map.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                dataBuilder.build().toByteArray());

        // Access key and secret are attached only when a username is configured; the anonymous
        // Properties subclass fills itself in its instance initializer. Properties is a Hashtable,
        // so a set username with a null password throws NullPointerException here.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                map, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        // Synchronous call. Transport failures are thrown, while the broker's status is handled
        // below.
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Create topic [{}] in domain [{}]----> brokerAddr[{}] [{}]",topicName,domainName,addr,remark);
        // A non-success status is returned as AdminResult.failure with the server's remark rather
        // than thrown, so callers check isSuccess.
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("create topic [{}] domainName [{}] to brokerAddr [{}] exception {}",topicName,domainName,addr,"Error Code :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        return AdminResult.success();
    }

    /**
     * All names share one domain entry, so one request deletes several topics of a single
     * namespace. An empty list sends the domain with no topics.
     */
    public AdminResult deleteTopic(final String addr, final List<String> topicName, final String domainName, final long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.DELETE_OP.name());

        Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();
        domainBuilder.setDomainName(ByteString.copyFromUtf8(domainName+"\0"));

        for (String topic:topicName) {
            TopicConfig.HtpTopicConfig.Builder topicBuilder = TopicConfig.HtpTopicConfig.newBuilder();
            topicBuilder.setName(ByteString.copyFromUtf8(topic+"\0"));
            domainBuilder.addTopicConfigs(topicBuilder);
        }

        Broker.bn_topic_config_proto_data.Builder dataBuilder = Broker.bn_topic_config_proto_data.newBuilder();

        dataBuilder.addDomainConfigs(domainBuilder);

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                dataBuilder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Delete topic [{}] in domain [{}]----> brokerAddr[{}] [{}]",topicName,domainName,addr,remark);
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Delete topic [{}] domainName [{}] to brokerAddr [{}] exception {}",topicName,domainName,addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        return AdminResult.success();
    }

    /**
     * Queries the topics of one namespace by sending that domain with no topic configs.
     * Credentials are attached the same way as in createTopic.
     */
    public AdminResult fetchTopicListFromBroker(String addr, String nameSpace, long timeoutMillis) throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, InvalidProtocolBufferException {

        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.QUERY_OP.name());

        Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();
        domainBuilder.setDomainName(ByteString.copyFromUtf8(nameSpace+"\0"));

        Broker.bn_topic_config_proto_data.Builder dataBuilder = Broker.bn_topic_config_proto_data.newBuilder();

        dataBuilder.addDomainConfigs(domainBuilder);

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                dataBuilder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Query topics ----> nameSpace [{}]----> brokerAddr[{}] [{}]",nameSpace,addr,remark);
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Query topics from brokerAddr [{}] exception {}",addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        TopicList topicList = new TopicList();
        List<TopicInfo> list = new ArrayList<>();

        // Every RESPONSE_DATA attribute is parsed, and the topics from all of them go into one
        // list under the requested namespace.
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if(htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())){
                ByteString value = htpAttr.getValue();

                Broker.bn_topic_config_proto_data bnTopicConfigProtoData = Broker.bn_topic_config_proto_data.parseFrom(value);

                // Only the first domain config of each reply is read. A reply with no domain
                // config throws IndexOutOfBoundsException here.
                Broker.htp_domain_config bnDomainConfig = bnTopicConfigProtoData.getDomainConfigsList().get(0);

                List<TopicConfig.HtpTopicConfig> topicConfigsList = bnDomainConfig.getTopicConfigsList();
                for (TopicConfig.HtpTopicConfig htpTopicConfig : topicConfigsList) {
                    TopicInfo tp = new TopicInfo();
                    tp.setTopicName(htpTopicConfig.getName().toStringUtf8().trim());
                    list.add(tp);
                }
            }
        }

        // The key is the namespace that was asked for, not the name echoed back in the reply.
        Map<String,List<TopicInfo>> nameSpaceTopicTable = new HashMap<>();
        nameSpaceTopicTable.put(nameSpace,list);

        topicList.setNameSpaceTopicTable(nameSpaceTopicTable);
        return AdminResult.success(topicList);

    }

    /**
     * Sends one domain entry per namespace in a single request. An empty list sends no domain
     * entry at all.
     */
    public AdminResult fetchTopicListFromBroker(String addr, List<String> namespaces, long timeoutMillis) throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, InvalidProtocolBufferException {

        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.QUERY_OP.name());

        Broker.bn_topic_config_proto_data.Builder builder = Broker.bn_topic_config_proto_data.newBuilder();

        for (String namespace : namespaces) {
            Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();
            domainBuilder.setDomainName(ByteString.copyFromUtf8(namespace+"\0"));
            builder.addDomainConfigs(domainBuilder);
        }

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                builder.build().toByteArray());

        // Properties are null here, so this overload sends no access key or secret even when a
        // username is configured.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, null);

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Query topics ----> nameSpace [{}]----> brokerAddr[{}] [{}]",namespaces.toString(),addr,remark);
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Query topics from brokerAddr [{}] exception {}",addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        // Each returned domain becomes its own TopicList whose map has one key, the trimmed domain
        // name from the reply, so the result follows the reply's order rather than the request's.
        List<TopicList> topicList = new ArrayList<>();

        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if(htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())){
                ByteString value = htpAttr.getValue();

                Broker.bn_topic_config_proto_data bnTopicConfigProtoData = Broker.bn_topic_config_proto_data.parseFrom(value);

                List<Broker.htp_domain_config> bnDomainConfigList = bnTopicConfigProtoData.getDomainConfigsList();

                for (Broker.htp_domain_config bnDomainConfig : bnDomainConfigList) {
                    List<TopicConfig.HtpTopicConfig> topicConfigsList = bnDomainConfig.getTopicConfigsList();
                    List<TopicInfo> list = new ArrayList<>();
                    for (TopicConfig.HtpTopicConfig htpTopicConfig : topicConfigsList) {
                        TopicInfo tp = new TopicInfo();
                        tp.setTopicName(htpTopicConfig.getName().toStringUtf8().trim());
                        list.add(tp);
                    }

                    TopicList topicInfoList = new TopicList();
                    Map<String,List<TopicInfo>> nameSpaceTopicTable = new HashMap<>();
                    nameSpaceTopicTable.put(bnDomainConfig.getDomainName().toStringUtf8().trim(),list);
                    topicInfoList.setNameSpaceTopicTable(nameSpaceTopicTable);
                    topicList.add(topicInfoList);

                }
            }
        }
        return AdminResult.success(topicList);

    }

    /**
     * Same attribute pattern as createTopic, with the domain config admin code. The data type is
     * bn_domain_config_proto_data holding one domain.
     */
    public AdminResult createZone(String addr, String domainName, long timeoutMillis) throws RemotingException, InterruptedException {

        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.CREATE_OP.name());

        Broker.bn_domain_config_proto_data.Builder builder = Broker.bn_domain_config_proto_data.newBuilder();
        Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();
        domainBuilder.setDomainName(ByteString.copyFromUtf8(domainName+"\0"));
        builder.addDomainConfigs(domainBuilder);

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("CreateDomain:[{}],---->BrokerAddr:[{}],[{}]",domainName,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("create domainName [{}]  to broker [{}] exception {}",domainName,addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        return AdminResult.success();
    }

    /**
     * Every name becomes one domain entry of a single delete request.
     */
    public AdminResult deleteZone(String addr, List<String> domainName, long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.DELETE_OP.name());

        Broker.bn_domain_config_proto_data.Builder builder = Broker.bn_domain_config_proto_data.newBuilder();
        for (String domain : domainName) {
            Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();
            domainBuilder.setDomainName(ByteString.copyFromUtf8(domain+"\0"));
            builder.addDomainConfigs(domainBuilder);
        }

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("DeleteDomain:[{}],---->BrokerAddr:[{}],[{}]",domainName,addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("delete domainName [{}]  to broker [{}] exception {}",domainName,addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        return AdminResult.success();
    }

    /**
     * No REQUEST_DATA is sent, so the query carries only admin code, operation and optional
     * credentials.
     */
    public AdminResult fetchNamespaceFromBroker(final String addr, final long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.QUERY_OP.name());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("fetchNameSpaceFromBroker:[{}],---->BrokerAddr:[{}],[{}]",addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("fetch nameSpace [{}]  from broker [{}] exception {}",addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        List<Properties> result = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if(htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())){
                ByteString value = htpAttr.getValue();

                Broker.bn_domain_config_proto_data resp = Broker.bn_domain_config_proto_data.parseFrom(value);
                List<Broker.htp_domain_config> domainConfigList = resp.getDomainConfigsList();
                for (Broker.htp_domain_config bnDomainConfig : domainConfigList) {
                    // Each domain becomes a Properties with the single key DOMAIN_NAME holding the
                    // trimmed name.
                    result.add(new Properties(){
                        {
                            put(CommonHeader.HtpAttrType.DOMAIN_NAME.name(),bnDomainConfig.getDomainName().toStringUtf8().trim());
                        }
                    });
                }

            }
        }


        return AdminResult.success(result);
    }

    /**
     * Uses the name server topic query with an empty domain name and keeps only the namespaces. A
     * failure result from that query is returned as it came.
     */
    public AdminResult fetchNamespaceFromNameserver(final String addr,String clusterName ,final long timeoutMillis) throws RemotingSendRequestException, RemotingConnectException, RemotingTimeoutException, InterruptedException {
        AdminResult result = fetchTopicListFromNameSrv(addr, clusterName, "", timeoutMillis);
        Set<String> domainName = new HashSet<>();
        if(result.isSuccess()){

            List<DomainTopicSet> data =  (List<DomainTopicSet>)result.getData();
            for (DomainTopicSet datum : data) {
                // The HashSet drops repeats, so a namespace listed in several entries appears
                // once, and the order of the returned set is not defined.
                domainName.add(datum.getNamespace());
            }
            return AdminResult.success(domainName);
        }
        return result;
    }


	/**
	 * Returns each account as a Properties holding the access key and secret under the ACCESS_KEY
	 * and ACCESS_SEC names. The accounts are read from an HtpObjList of serialized
	 * BrokerAclAccount entries.
	 */
	public AdminResult queryAccountInfoFromBroker(String addr, final long timeoutMillis) throws RemotingException,
			InterruptedException, InvalidProtocolBufferException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int resultCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("queryAccountFromBroker,---->BrokerAddr:[{}],[{}]",
				addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, resultCode));

		if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
			log.error("query account from broker [{}] exception {}", addr,
					"Error codes :" + resultCode + "，Exception :" + remark);
			return AdminResult.failure(resultCode, remark);
		}

		List<Properties> returnList = new ArrayList<>();
		List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
		for (CommonHeader.HtpAttr htpAttr : attrsList) {
			if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
				ByteString value = htpAttr.getValue();
				// RESPONSE_DATA holds an HtpObjList, and each of its byte strings is one
				// serialized BrokerAclAccount parsed below.
				CommonHeader.HtpObjList htpObjList = CommonHeader.HtpObjList.parseFrom(value);
				List<ByteString> objsList = htpObjList.getObjsList();
				for (ByteString bytes : objsList) {
					Broker.BrokerAclAccount brokerAclAccount = Broker.BrokerAclAccount.parseFrom(bytes);
					String accessKey = brokerAclAccount.getAccessKey().toStringUtf8().trim();
					String secretKey = brokerAclAccount.getSecretKey().toStringUtf8().trim();

					returnList.add(new Properties() {
						{
							put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), accessKey);
							put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), secretKey);
						}
					});
				}
			}
		}
		return AdminResult.success(returnList);
	}

	/**
	 * Versioned form. It sends brokerVersion both as the string OPTVERSION and as version, and
	 * returns full BrokerAclAccount objects with permissions and rates instead of key and secret
	 * pairs.
	 */
	public AdminResult queryAccountInfoFromBroker(String addr, final long timeoutMillis, final Integer brokerVersion) throws RemotingException,
			InterruptedException, InvalidProtocolBufferException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
		// String.valueOf of a null Integer gives the text null, so a null version still builds and
		// sends. It fails only later, when the first account is read.
		pro.put("OPTVERSION", String.valueOf(brokerVersion));
		pro.put("version", brokerVersion);

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int resultCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("queryAccountFromBroker,---->BrokerAddr:[{}],[{}]",
				addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, resultCode));

		if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
			log.error("query account from broker [{}] exception {}", addr,
					"Error codes :" + resultCode + "，Exception :" + remark);
			return AdminResult.failure(resultCode, remark);
		}

		List<BrokerAclAccount> returnList = new ArrayList<>();
		List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
		for (CommonHeader.HtpAttr htpAttr : attrsList) {
			if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
				ByteString value = htpAttr.getValue();
				CommonHeader.HtpObjList htpObjList = CommonHeader.HtpObjList.parseFrom(value);
				List<ByteString> objsList = htpObjList.getObjsList();
				for (ByteString bytes : objsList) {
					Broker.BrokerAclAccount brokerAclAccount = Broker.BrokerAclAccount.parseFrom(bytes);
					String accessKey = brokerAclAccount.getAccessKey().toStringUtf8().trim();
					String secretKey = brokerAclAccount.getSecretKey().toStringUtf8().trim();
					int defaultDomainPermValue = brokerAclAccount.getDefaultDomainPermValue();
					int defaultGroupPermValue = brokerAclAccount.getDefaultGroupPermValue();
					List<Broker.DomainPerms> domainPermsList = brokerAclAccount.getDomainPermsList();
					List<Broker.GroupPerms> groupPermsList = brokerAclAccount.getGroupPermsList();
					List<NamespacePerms> namespacePerms = new ArrayList<>();
					// Each domain permission becomes a NamespacePerms holding its trimmed name,
					// its default topic permission and one Perms per topic.
					domainPermsList.forEach(domainPerms -> {
						List<com.pelbevia.client.remoting.body.Perms> topicPerms = new ArrayList<>();
						domainPerms.getTopicPermsList().forEach(domainTopic ->
								topicPerms.add(new com.pelbevia.client.remoting.body.Perms(domainTopic.getName().toStringUtf8().trim(), domainTopic.getPermValue()))
						);
						namespacePerms.add(new NamespacePerms(domainPerms.getName().toStringUtf8().trim(),
								domainPerms.getDefaultTopicPermValue(), topicPerms));
					});

					// Group permissions become plain Perms with a trimmed name and value.
					List<com.pelbevia.client.remoting.body.Perms> groupPerms = new ArrayList<>();
					groupPermsList.forEach(groupPer ->
							groupPerms.add(new com.pelbevia.client.remoting.body.Perms(groupPer.getName().toStringUtf8().trim(),groupPer.getPermValue()))
					);

					// rate data is only sent by brokers of version 2 and later
					long producerRate = 0, consumerRate = 0;
					// brokerVersion is unboxed here, so a null version throws NullPointerException
					// once any account is present. Index 0 is read as the producer rate and 1 as
					// the consumer rate, the order assembleData writes them. A rate list shorter
					// than two throws.
					if (brokerVersion >= 2) {
						producerRate = brokerAclAccount.getRateData(0);
						consumerRate = brokerAclAccount.getRateData(1);
					}

					// Below version 2 both rates stay 0 in the returned account.
					BrokerAclAccount account = new BrokerAclAccount(accessKey, secretKey, groupPerms, namespacePerms, defaultGroupPermValue, defaultDomainPermValue, producerRate, consumerRate);
					returnList.add(account);
				}
			}
		}
		return AdminResult.success(returnList);
	}

	/**
	 * Simple form: only the access key and secret, each NUL-terminated, with no permissions, rates
	 * or version keys.
	 */
	public AdminResult createAccountToBroker(final String addr, String userName, String passWord, long timeoutMillis) throws RemotingException,
			InterruptedException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());

		Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
		builder.setAccessKey(ByteString.copyFromUtf8(userName + "\0"));
		builder.setSecretKey(ByteString.copyFromUtf8(passWord + "\0"));
		pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int resultCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("Create account [{}] ----> brokerAddr[{}] [{}]", userName, addr,
				remark);

		if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
			log.error("Create account [{}] ----> brokerAddr[{}], exception {}", userName, addr,
					"Error codes :" + response.getStatusCode() + "，Exception :" + response.getRemark());
			return AdminResult.failure(resultCode, remark);
		}

		return AdminResult.success();
	}

	/**
	 * Full form. assembleData adds permissions, flags, optional rates and the fixed version keys
	 * to the same map before encoding.
	 */
	public AdminResult createAccountToBroker(final String addr, BrokerAclAccount account, final int brokerVersion, long timeoutMillis) throws RemotingException,
			InterruptedException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());
		assembleData(account, pro, brokerVersion);

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int resultCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("Create accountInfo [{}] ----> brokerAddr[{}] [{}]", account, addr,
				remark);

		if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
			log.error("Create accountInfo [{}] ----> brokerAddr[{}], exception {}", account, addr,
					"Error codes :" + response.getStatusCode() + "，Exception :" + response.getRemark());
			return AdminResult.failure(resultCode, remark);
		}

		return AdminResult.success();


	}

	/**
	 * Fills REQUEST_DATA and the two version keys of the caller's map. createAccountToBroker and
	 * the account form of updateAccountSecret both depend on it, so any change here alters both
	 * requests.
	 */
	private void assembleData(BrokerAclAccount account, Map<String, Object> pro, int brokerVersion) {
		Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
		builder.setAccessKey(ByteString.copyFromUtf8(account.getUserName() + "\0"));
		builder.setSecretKey(ByteString.copyFromUtf8(account.getPassword() + "\0"));
		builder.setDefaultDomainPermValue(account.getDefaultNamespacePerm());
		builder.setDefaultGroupPermValue(account.getDefaultGroupPerm());
		// Accounts built here are never admins and always carry the update-config flag.
		builder.setIsAdmin(false);
		builder.setIsUpdateConfig(true);
		// rate data is only sent to brokers of version 2 and later
		if (brokerVersion >= 2) {
			// The producer rate goes in before the consumer rate, matching the index order
			// queryAccountInfoFromBroker reads.
			builder.addRateData(account.getProducerRateData());
			builder.addRateData(account.getConsumerRateData());
		}

		// getGroupPerms and getNamespacePerms are iterated directly, so a null list throws
		// NullPointerException.
		List<Perms> groupPerms = account.getGroupPerms();
		for (Perms groupPerm : groupPerms) {
			Broker.GroupPerms.Builder groupPermBuild = Broker.GroupPerms.newBuilder();
			groupPermBuild.setName(ByteString.copyFromUtf8(groupPerm.getName() + "\0"));
			groupPermBuild.setPermValue(groupPerm.getPerm());
			builder.addGroupPerms(groupPermBuild);
		}

		List<NamespacePerms> namespacePerms = account.getNamespacePerms();
		for (NamespacePerms namespacePerm : namespacePerms) {
			Broker.DomainPerms.Builder domainPermBuilder = Broker.DomainPerms.newBuilder();
			domainPermBuilder.setName(ByteString.copyFromUtf8(namespacePerm.getName() + "\0"));
			domainPermBuilder.setDefaultTopicPermValue(namespacePerm.getDefaultTopicPerm());

			List<Perms> topicPerms = namespacePerm.getTopicPerms();
			for (Perms topicPerm : topicPerms) {
				Broker.TopicPerms.Builder topicPermBuild = Broker.TopicPerms.newBuilder();
				topicPermBuild.setName(ByteString.copyFromUtf8(topicPerm.getName() + "\0"));
				topicPermBuild.setPermValue(topicPerm.getPerm());
				domainPermBuilder.addTopicPerms(topicPermBuild);
			}
			builder.addDomainPerms(domainPermBuilder);
		}
		pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
		// The version keys are fixed at 2 whatever brokerVersion was passed. brokerVersion only
		// decides whether rate data is included.
		int verAclAccountValue = 2;
		pro.put("OPTVERSION", String.valueOf(verAclAccountValue));
		pro.put("version", verAclAccountValue);
	}

	public AdminResult deleteAccountFromBroker(final String addr, List<String> userName, final long timeoutMillis) throws RemotingException,
			InterruptedException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());

		CommonHeader.HtpObjList.Builder builder = CommonHeader.HtpObjList.newBuilder();
		// Each user name becomes one NUL-terminated entry of an HtpObjList, so one request deletes
		// every listed account.
		for (String str : userName) {
			builder.addObjs(ByteString.copyFromUtf8(str + "\0"));
		}

		pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
				new Properties() {
					{
						put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
						put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
					}
				});

		RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int statusCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("deleteAccountFromBroker,userName:[{}].---->BrokerAddr:[{}],[{}]",
				userName, addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

		if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
			log.error("delete account from broker [{}] exception {}", addr,
					"Error codes :" + statusCode + "，Exception :" + remark);
			return AdminResult.failure(statusCode, remark);
		}

		return AdminResult.success();
	}

	public AdminResult updateAccountSecret(final String addr, String userName, final String newPassword, final long timeoutMillis) throws RemotingException,
			InterruptedException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());
		// IS_UPDATE_SEC is the text 1, sent together with UPDATE_OP. The request data carries only
		// the access key and the new secret.
		pro.put(CommonHeader.HtpAttrType.IS_UPDATE_SEC.name(), "1");

		Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
		builder.setAccessKey(ByteString.copyFromUtf8(userName + "\0"));
		builder.setSecretKey(ByteString.copyFromUtf8(newPassword + "\0"));
		pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int statusCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("updateAccountSecret,userName:[{}].---->BrokerAddr:[{}],[{}]",
				userName, addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

		if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
			log.error("delete account from broker [{}] exception {}", addr,
					"Error codes :" + statusCode + "，Exception :" + remark);
			return AdminResult.failure(statusCode, remark);
		}

		return AdminResult.success();
	}

	public AdminResult updateAccountSecret(final String addr, BrokerAclAccount account, final int brokerVersion, final long timeoutMillis) throws RemotingException,
			InterruptedException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());
		// Same flag as the two-field form, but the data is the whole account built by
		// assembleData, so permissions and rates are sent along with the new secret.
		pro.put(CommonHeader.HtpAttrType.IS_UPDATE_SEC.name(), "1");
		assembleData(account, pro, brokerVersion);

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int statusCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("updateAccountSecret,accountInfo:[{}].---->BrokerAddr:[{}],[{}]",
				account, addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

		if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
			log.error("delete account secret from broker [{}] exception {}", addr,
					"Error codes :" + statusCode + "，Exception :" + remark);
			return AdminResult.failure(statusCode, remark);
		}

		return AdminResult.success();
	}


    // 白名单管理-查询（query）

    public AdminResult whiteAddrList(String addr, long timeoutMillis) throws RemotingException, InterruptedException {
        // The query has no REQUEST_DATA; the whitelist comes back as text.
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_WHITEADDR.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());

        }});
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info(
                "whiteAddrList.---->BrokerAddr:[{}],[{}]",
                addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query whiteAddrList from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        String  ipStr = "";
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr :  attrsList) {
            // The text of each RESPONSE_DATA attribute replaces the previous one. With several
            // attributes the last wins, and with none the result is an empty string.
            if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                ipStr = htpAttr.getValue().toStringUtf8().trim();
            }
        }

        return AdminResult.success(ipStr);
    }

    // 白名单管理-删除（delete）

    public AdminResult delWhiteAddr(String addr, String whiteAddr, long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_WHITEADDR.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        // getBytes uses the platform default charset and adds no NUL terminator, unlike the
        // protobuf names elsewhere in this class.
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),whiteAddr.getBytes());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());

        }});
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info(
                "delWhiteAddr,whiteAddr:[{}].---->BrokerAddr:[{}],[{}]",
                whiteAddr,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("delete whiteAddr from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        return AdminResult.success();
    }

    public AdminResult createWhiteAddr(String addr, String whiteAddr, long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_WHITEADDR.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());
        // Creation also sends IS_UPDATE_SEC 1, with the address as raw default-charset bytes.
        pro.put(CommonHeader.HtpAttrType.IS_UPDATE_SEC.name(), "1");
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),whiteAddr.getBytes());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());

        }});
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info(
                "createWhiteAddr,whiteAddr:[{}].---->BrokerAddr:[{}],[{}]",
                whiteAddr,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("create whiteAddr from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        return AdminResult.success();
    }

    // 消费组管理-查询（query）

    public AdminResult consumerGroupList(String addr,String topic, String nameSpace, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbConsumerGroupQueryReq.Builder builder = ClientBroker.CbConsumerGroupQueryReq.newBuilder();
        // The char '\0' concatenates to the same text as the string form used elsewhere.
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + '\0'));
        builder.setTopic(ByteString.copyFromUtf8(topic + '\0'));
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),builder.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());

        }});
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info( "consumerGroupList,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query consumerGroup from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        List<Properties> returnList = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr :  attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                ClientBroker.CbConsumerGroupQueryResp resp = ClientBroker.CbConsumerGroupQueryResp.parseFrom(value);

                List<ByteString> groupList = resp.getGroupList();
                for (ByteString bytes : groupList) {
                    // Each trimmed group name becomes a Properties with the single key groupName.
                    returnList.add(new Properties() {{
                        put("groupName",bytes.toStringUtf8().trim());
                    }});
                }

            }
        }
        return AdminResult.success(returnList);
    }

    public AdminResult consumerGroupList( String addr, List<TopicNamespace> topicNamespaces, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbConsumerGroupQueryReq.Builder builder = ClientBroker.CbConsumerGroupQueryReq.newBuilder();
        // One Resource per namespace and topic pair goes into the topic list of a single request.
        for (TopicNamespace topicNamespace : topicNamespaces) {
            ClientBroker.Resource.Builder resource = ClientBroker.Resource.newBuilder();
            resource.setDomain(ByteString.copyFromUtf8(topicNamespace.getNamespace() + '\0'));
            resource.setTopic(ByteString.copyFromUtf8(topicNamespace.getTopic() + '\0'));
            builder.addTopicList(resource);
        }
        // Version 1 is set both in the protobuf common header and under version in the map. The
        // reply is then read as a list of GroupQueryResp entries.
        int verConsumerGroupValue = 1;
        builder.setCommonHeader(
            CommonHeader.Common.newBuilder()
                .setVersion(verConsumerGroupValue)
                .build()
        );
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),builder.build().toByteArray());
        pro.put("version",verConsumerGroupValue);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());

        }});
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info( "consumerGroupList,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query consumerGroup from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        List<NsTopicGroups> returnList = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr :  attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                ClientBroker.CbConsumerGroupQueryResp resp = ClientBroker.CbConsumerGroupQueryResp.parseFrom(value);
                List<ClientBroker.GroupQueryResp> groupList = resp.getGroupListList();
                // Groups the replies by trimmed domain. For each topic, empty group names are
                // dropped, and a topic left with none maps to null, which the downstream collector
                // removes. Example: topic t1 with groups '' and g1 gives TopicGroup(t1,[g1]),
                // while topic t2 holding only '' is left out, though its domain key stays.
                Map<String, List<TopicGroup>> domainMap = groupList.stream()
                    .collect(Collectors.groupingBy(
                        vo -> vo.getTopic().getDomain().toStringUtf8().trim(),
                        Collectors.mapping(
                            vo -> {
                                List<String> nonEmptyGroups = vo.getGroupList().stream()
                                    .map(groupInfo -> groupInfo.getGroup().toStringUtf8().trim())
                                    .filter(groupName -> !groupName.isEmpty())
                                    .collect(Collectors.toList());

                                return !nonEmptyGroups.isEmpty()
                                    ? new TopicGroup(
                                    vo.getTopic().getTopic().toStringUtf8().trim(),
                                    nonEmptyGroups
                                )
                                    : null;
                            },
                            Collectors.collectingAndThen(
                                Collectors.toList(),
                                list -> list.stream()
                                    .filter(Objects::nonNull)
                                    .collect(Collectors.toList())
                            )
                        )
                    ));

                // Reassigned for each RESPONSE_DATA attribute, so with several only the last
                // survives. The entry order follows the HashMap that groupingBy builds.
                returnList = domainMap.entrySet().stream()
                    .map(entry -> new NsTopicGroups(
                        entry.getKey(),
                        entry.getValue()
                    ))
                    .collect(Collectors.toList());

            }
        }
        return AdminResult.success(returnList);
    }

    // 消费组管理-删除（delete）
    public AdminResult delConsumerGroup(String addr,String topic, String nameSpace,List<String> groupNameList, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        // Deletion reuses the progress query request type to carry the domain, the topic and the
        // NUL-terminated group names.
        ClientBroker.CbConsumerProgressQueryReq.Builder builder = ClientBroker.CbConsumerProgressQueryReq.newBuilder();
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + '\0'));
        builder.setTopic(ByteString.copyFromUtf8(topic + '\0'));
        for (String groupName : groupNameList) {
            builder.addGroup(ByteString.copyFromUtf8(groupName + '\0'));
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),builder.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());

        }});
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info( "delConsumerGroup,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("delete consumerGroup from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        return AdminResult.success();
    }

    // 消费组信息-查询（query）

    public AdminResult queryConsumerGroupProgress(String addr,String topic, String nameSpace, List<String> consumerGroup, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbConsumerProgressQueryReq.Builder builder = ClientBroker.CbConsumerProgressQueryReq.newBuilder();
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + '\0'));
        builder.setTopic(ByteString.copyFromUtf8(topic + '\0'));
        // Groups are added in the caller's order; the reply's progress list is read below with one
        // entry per group.
        for (String groupName : consumerGroup) {
            builder.addGroup(ByteString.copyFromUtf8(groupName + '\0'));
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),builder.build().toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());

        }});
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info( "consumerGroupProgress,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query consumerGroupProgress from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        List<Properties> returnList = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr :  attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {

                ByteString value = htpAttr.getValue();
                ClientBroker.CbConsumerProgressQueryResp resp = ClientBroker.CbConsumerProgressQueryResp.parseFrom(value);
                // The topic's min and max queue offsets are read once and shared by every group in
                // the reply.
                long maxOffset = resp.getMaxOffset().getConsumequeueOffset();
                long minOffset = resp.getMinOffset().getConsumequeueOffset();
                List<ClientBroker.GroupProgress> progressListList = resp.getProgressListList();

                for (ClientBroker.GroupProgress groupProgress : progressListList) {
                    String groupName = groupProgress.getGroup().toStringUtf8().trim();
                    long offset = groupProgress.getOffset().getConsumequeueOffset();
                    int groupCode = groupProgress.getStatusCode();
                    returnList.add(new Properties() {{
                        setProperty(CommonHeader.HtpAttrType.CONSUMER_GROUP_NAME.name(),groupName);
                        setProperty("groupCode",String.valueOf(groupCode));
                        // Offset -1 is shown as -1. Other offsets are raised to minOffset, so
                        // offset 3 with min 10 is shown as 10, and offset 14 stays 14.
                        setProperty(CommonHeader.HtpAttrType.CONSUMER_GROUP_OFFSET.name(),offset == -1 ? "-1" : String.valueOf(Math.max(offset, minOffset)));
                        setProperty("minOffset",String.valueOf(minOffset));
                        // The total counts both ends: max 19 and min 10 give 19 - 10 + 1 = 10
                        // messages. Either bound at -1 gives 0.
                        if (maxOffset == -1 || minOffset == -1){
                            setProperty("msgTotalNum",String.valueOf(0));
                        }else{
                            long msgTotalNum = maxOffset - minOffset;
                            setProperty("msgTotalNum",String.valueOf(msgTotalNum + 1));
                        }
                        // Consumed count is offset + 1 - minOffset, clamped at zero; offset 14
                        // with min 10 gives 5, while offset -1 or one below min would give a
                        // negative value and becomes 0. This uses the raw offset, not the raised
                        // value shown above. An empty queue (minOffset -1) counts 0.
                        long num = offset + 1 -minOffset;
                        long consumerMsgNum = num < 0 || minOffset == -1 ? 0 : num;
                        setProperty("consumerMsgNum",String.valueOf(consumerMsgNum));
                    }});

                }

            }
        }
        return AdminResult.success(returnList);
    }


    public AdminResult queryConsumerGroupProgress(String addr, List<NsTopicGroups> nsTopic,
            long timeoutMillis)throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        ClientBroker.CbConsumerProgressQueryReq.Builder builder = ClientBroker.CbConsumerProgressQueryReq.newBuilder();
        // Builds nested domain, topic and group entries, each name NUL-terminated, in the order of
        // the caller's lists.
        for (NsTopicGroups nsTopicGroups : nsTopic) {
            ClientBroker.ProgressDomain.Builder progressDomain = ClientBroker.ProgressDomain.newBuilder();
            String nameSpace = nsTopicGroups.getNamespace();
            progressDomain.setDomain(ByteString.copyFromUtf8(nameSpace + "\0"));
            List<TopicGroup> topicGroupList = nsTopicGroups.getTopicGroupList();
            for (TopicGroup topicGroup : topicGroupList) {
                ClientBroker.ProgressTopic.Builder progressTopic = ClientBroker.ProgressTopic.newBuilder();
                progressTopic.setTopic(ByteString.copyFromUtf8(topicGroup.getTopicName() + "\0"));
                List<String> groupList = topicGroup.getGroupName();
                for (String groupName : groupList) {
                    progressTopic.addGroup(ByteString.copyFromUtf8(groupName + "\0"));
                }
                progressDomain.addTopicList(progressTopic);
            }
            builder.addDomainList(progressDomain);
        }
        // Version 1 goes into both the protobuf common header and the map, and the reply is read
        // below in the nested domain form.
        int verConsumerGroupProgressValue = 1;
        builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(verConsumerGroupProgressValue).build());
        ClientBroker.CbConsumerProgressQueryReq req = builder.build();
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), req.toByteArray());
        pro.put("version", verConsumerGroupProgressValue);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,
            clientConfig.getUsername() == null ? null : new Properties() {
                {
                    this.put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                    this.put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                }
            });



        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("consumerGroupProgress,---->BrokerAddr:[{}],[{}]", addr,
            ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query consumerGroupProgress from broker [{}] exception {}", addr,
                "Error codes :" + statusCode + "\uff0cException :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        List<NsTopicGroupProgress> returnList = new ArrayList<>();

        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if(htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                ClientBroker.CbConsumerProgressQueryResp resp = ClientBroker.CbConsumerProgressQueryResp.parseFrom(value);
                List<ClientBroker.ProgressDomainResp> domainListList = resp.getDomainListList();
                for (ClientBroker.ProgressDomainResp progressDomainResp : domainListList) {
                    NsTopicGroupProgress nsTopicGroupProgress = new NsTopicGroupProgress();
                    nsTopicGroupProgress.setNamespace(progressDomainResp.getDomain().toStringUtf8().trim());
                    List<TopicGroupProgress> topicGroupProgressList = new ArrayList<>();
                    for (ClientBroker.ProgressTopicResp progressTopicResp : progressDomainResp.getTopicListList()) {
                        TopicGroupProgress topicGroupProgress = new TopicGroupProgress();
                        String topicName = progressTopicResp.getTopic().toStringUtf8().trim();
                        topicGroupProgress.setTopic(topicName);
                        long maxOffset = progressTopicResp.getMaxOffset().getConsumequeueOffset();
                        long minOffset = progressTopicResp.getMinOffset().getConsumequeueOffset();
                        topicGroupProgress.setMaxOffset(maxOffset);
                        topicGroupProgress.setMinOffset(minOffset);
                        // Both bounds must be known: max 19 and min 10 give 10 messages, and -1 in
                        // either gives 0.
                        if (maxOffset != -1 && minOffset != -1) {
                            long msgTotalNum = maxOffset - minOffset;
                            topicGroupProgress.setMsgTotalNum(msgTotalNum + 1);
                        } else {
                            topicGroupProgress.setMsgTotalNum(0L);
                        }
                        List<GroupProgress> groupProgressList = new ArrayList<>();
                        progressTopicResp.getGroupList().forEach(group -> {
                            GroupProgress groupProgress = new GroupProgress();
                            String groupName = group.getGroup().toStringUtf8().trim();
                            int groupCode = group.getStatusCode();
                            long consumerOffset = group.getOffset().getConsumequeueOffset();
                            groupProgress.setGroupName(groupName);
                            groupProgress.setStatusCode(groupCode);
                            // A known offset below the topic minimum is raised to it, so 3 with
                            // min 10 becomes 10, while -1 is kept.
                            groupProgress.setConsumerOffset(consumerOffset == -1 ? -1 : Math.max(consumerOffset, minOffset));
                            // Messages consumed so far, counted from minOffset. Example: minOffset
                            // 10, consumerOffset 14 gives 14 + 1 - 10 = 5. A consumer offset of -1
                            // with minOffset 0 gives 0, and any result below zero is clamped to 0.
                            // An empty queue (minOffset -1) counts 0.
                            long num = consumerOffset + 1 - minOffset < 0 || minOffset == -1 ? 0 : consumerOffset + 1 - minOffset;
                            groupProgress.setConsumerMsgNum(num);
                            groupProgressList.add(groupProgress);
                        });
                        topicGroupProgress.setGroupProgress(groupProgressList);
                        topicGroupProgressList.add(topicGroupProgress);
                    }
                    nsTopicGroupProgress.setTopicGroupProgress(topicGroupProgressList);
                    returnList.add(nsTopicGroupProgress);
                }
            }
        }
        return AdminResult.success(returnList);
    }

    public AdminResult resetConsumerOffset(String addr, String topic, String nameSpace, String groupName,
            long offset, long timeoutMillis)throws RemotingException, InterruptedException{
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());

        // Domain, topic and group are each NUL-terminated.
        ClientBroker.CbConsumerProgressResetReq.Builder builder = ClientBroker.CbConsumerProgressResetReq.newBuilder();
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + "\0"));
        builder.setTopic(ByteString.copyFromUtf8(topic + "\0"));
        builder.setGroup(ByteString.copyFromUtf8(groupName + "\0"));
        // an offset of 0 resets to the minimum offset, anything else to the maximum
        builder.setType(offset == 0? ClientBroker.GROUP_PROGRESS_RESET_TYPE.MIN_OFFSET :
            ClientBroker.GROUP_PROGRESS_RESET_TYPE.MAX_OFFSET);
        // isForce is set to true on every reset.
        builder.setIsForce(true);
        ClientBroker.CbConsumerProgressResetReq req = builder.build();
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), req.toByteArray());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,
            clientConfig.getUsername() == null ? null : new Properties() {
                {
                    this.put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                    this.put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                }
            });

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("resetConsumerOffset,---->BrokerAddr:[{}],[{}]", addr,
            ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("reset consumerOffset to broker [{}] exception {}", addr,
                "Error codes :" + statusCode + "\uff0cException :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    public AdminResult updateBrokerConfig(String addr, Properties properties, long timeoutMillis)
            throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.BROKER_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());

        ClientBroker.CBUpdateBrokerPrivateConfigReq.Builder builder = ClientBroker.CBUpdateBrokerPrivateConfigReq.newBuilder();
        // keys() enumerates only this table's own entries, so values held in a defaults Properties
        // are not sent. A non-String key throws ClassCastException on the cast below.
        Enumeration<Object> keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String property = properties.getProperty(key);
            ClientBroker.ConfigInfo.Builder config = ClientBroker.ConfigInfo.newBuilder();
            config.setConfigName(key);
            // getProperty returns null for a non-String value, and copyFromUtf8 of null throws
            // NullPointerException.
            config.setConfigValue(ByteString.copyFromUtf8(property));
            builder.addConfigInfo(config);
        }
        ClientBroker.CBUpdateBrokerPrivateConfigReq req = builder.build();
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), req.toByteArray());
        // Version 1 goes only into the map; this protobuf request has no common header set.
        pro.put("version", 1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,
            clientConfig.getUsername() == null ? null : new Properties() {
                {
                    this.put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                    this.put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                }
            });

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("updateBrokerConfig,---->BrokerAddr:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("update brokerConfig [{}] exception {}", addr,
                "Error codes :" + statusCode + "\uff0cException :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    public AdminResult getBrokerConfig(String addr, long timeoutMillis)
            throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.BROKER_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,
            clientConfig.getUsername() == null ? null : new Properties() {
                {
                    this.put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                    this.put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                }
            });

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("getBrokerConfig,---->BrokerAddr:[{}],[{}]", addr,
            ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("get config from broker [{}] exception {}", addr,
                "Error codes :" + statusCode + "\uff0cException :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        Properties p = new Properties();

        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if(htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                ByteString value = htpAttr.getValue();
                ClientBroker.CBGetBrokerPrivateConfigRsp resp = ClientBroker.CBGetBrokerPrivateConfigRsp.parseFrom(value);
                List<ClientBroker.ConfigInfo> configInfoList = resp.getConfigInfoList();
                for (ClientBroker.ConfigInfo brokerConf : configInfoList) {
                    String configName = brokerConf.getConfigName();
                    String configValue = brokerConf.getConfigValue().toStringUtf8().trim();
                    // Names from the reply become keys with trimmed values, and a repeated name
                    // overwrites the earlier value.
                    p.put(configName, configValue);
                }
            }
        }
        return AdminResult.success(p);
    }

    public AdminResult statisticsMessage(String addr, String nameSpace, List<String> topic, long timeoutMillis,
                                         Integer version) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.MESSAGE_COUNT.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        ClientBroker.CbMsgStatisticReq.Builder builder = ClientBroker.CbMsgStatisticReq.newBuilder();
        // A null version leaves the header unset, and null is also put under version in the map
        // below.
        if (version != null) {
            builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(version).build());
        }
        // A null or empty namespace adds no domain, so the request carries no topics either, and
        // below only the total is read.
        if (nameSpace != null && !"".equals(nameSpace)) {
            ClientBroker.CbDomainStatisticReq.Builder domainBuilder = ClientBroker.CbDomainStatisticReq.newBuilder();
            domainBuilder.setDomain(ByteString.copyFromUtf8(nameSpace + '\0'));

            if (topic != null && !topic.isEmpty()) {
                for (String str : topic) {
                    domainBuilder.addTopic(ByteString.copyFromUtf8(str + '\0'));
                }
            }
            builder.addDomain(domainBuilder);
        }
        ClientBroker.CbMsgStatisticReq req = builder.build();
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), req.toByteArray());
        pro.put("version", version);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,
            clientConfig.getUsername() == null ? null : new Properties() {
                {
                    this.put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                    this.put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                }
            });

        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        assert response != null;
        final int statusCode = response.getStatusCode();
        final String remark = response.getRemark();
        log.info("statisticsMessage,---->BrokerAddr:[{}],[{}]", addr,
            ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("statisticsMessage from broker [{}] exception {}", addr,
                "Error codes :" + statusCode + "\uff0cException :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        MsgStatisticInfo msgStatisticInfo = new MsgStatisticInfo();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                ByteString value = htpAttr.getValue();
                ClientBroker.CbMsgStatisticResp resp = ClientBroker.CbMsgStatisticResp.parseFrom(value);
                // The total is read from each RESPONSE_DATA attribute the loop reaches. With a
                // namespace and topics given the loop continues to later attributes, each
                // overwriting the totals and topic list. In every other case the break stops it
                // after the first RESPONSE_DATA attribute.
                msgStatisticInfo.setTotalMsgNum(resp.getTotalMsgNum());
                // Only a non-empty namespace adds a domain to the request, so only then is there a
                // domain to read; topics given without a namespace are not sent.
                if (nameSpace != null && !"".equals(nameSpace)) {
                    List<MsgTopicInfo> list = new ArrayList<>();
                    // getDomain(0) throws IndexOutOfBoundsException when the reply holds no domain
                    // entry.
                    ClientBroker.CbDomainStatisticResp domain = resp.getDomain(0);
                    long domainMsgNum = domain.getDomainMsgNum();
                    msgStatisticInfo.setDomainMsgNum(domainMsgNum);
                    if (topic != null && !topic.isEmpty()) {
                        List<ClientBroker.CbTopicStatisticResp> topicList = domain.getTopicList();
                        for (ClientBroker.CbTopicStatisticResp cbTopicStatisticResp : topicList) {
                            String topicName = cbTopicStatisticResp.getTopicName().toStringUtf8().trim();
                            long msgNum = cbTopicStatisticResp.getMsgNum();
                            // Min and max each carry both the queue offset and the raft entry
                            // index.
                            MessageOffset minOffset = new MessageOffset(cbTopicStatisticResp.getMinOffset().getConsumequeueOffset(),
                                cbTopicStatisticResp.getMinOffset().getRaftEntryIndex());
                            MessageOffset maxOffset = new MessageOffset(cbTopicStatisticResp.getMaxOffset().getConsumequeueOffset(),
                                cbTopicStatisticResp.getMaxOffset().getRaftEntryIndex());
                            log.info(topicName + " msgNum:" + msgNum + " minOffset:"
                                + minOffset.getConsumequeueOffset() + " maxOffset:" + maxOffset.getConsumequeueOffset());
                            MsgTopicInfo msgInfo;
                            // a domain message count of -1 marks the topic counts as unavailable
                            if (domainMsgNum == -1) {
                                msgInfo = new MsgTopicInfo(topicName, -1L);
                            } else {
                                msgInfo = new MsgTopicInfo(topicName, msgNum, minOffset, maxOffset);
                            }
                            list.add(msgInfo);
                        }
                        msgStatisticInfo.setMsgTopicInfos(list);
                        continue;
                    }
                }
                break;
            }
        }

        return AdminResult.success(msgStatisticInfo);
    }





    // HTP消息查询获取定时消息统计信息
    public AdminResult statisticsScheduledMessage(String addr, String nameSpace, String topic, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.SCHEDULED_MSG_STATISTICS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbQueryScheduledMsgStatisticReq.Builder builder = ClientBroker.CbQueryScheduledMsgStatisticReq.newBuilder();
        builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(1).build());
        // A null or empty namespace or topic leaves that field unset in the request. Version 1
        // goes both into the header and into the map.
        if (nameSpace!=null && !"".equals(nameSpace)) {
            builder.setDomain(ByteString.copyFromUtf8(nameSpace + "\0"));
        }
        if (topic!=null && !"".equals(topic)) {
            builder.setTopic(ByteString.copyFromUtf8(topic + "\0"));
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version", 1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
                new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                    }
                });
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("statisticsScheduledMessage,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("statisticsScheduledMessage from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        List<ScheduleMsgStatistic> list = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                ClientBroker.CbQueryScheduledMsgStatisticResp resp = ClientBroker.CbQueryScheduledMsgStatisticResp.parseFrom(htpAttr.getValue());
                List<Broker.BrokerDomainStatistics> statisticsList = resp.getStatisticsList();
                for (Broker.BrokerDomainStatistics statistics : statisticsList) {
                    List<Broker.BrokerTopicStatistics> topicStatisticsList = statistics.getTopicStatisticsList();
                    // One ScheduleMsgStatistic per topic, each labelled with its domain's trimmed
                    // name, in reply order.
                    topicStatisticsList.forEach(topicStatistics -> {
                        ScheduleMsgStatistic info = new ScheduleMsgStatistic();
                        info.setNamespace(statistics.getDomain().toStringUtf8().trim());
                        info.setTopic(topicStatistics.getTopic().toStringUtf8().trim());
                        Broker.BrokerScheduledMsgStatistics scheduledMsg = topicStatistics.getScheduledMsgStatistics();
                        info.setMsgNum(scheduledMsg.getMsgNum());
                        info.setDeliveredNum(scheduledMsg.getDeliveredNum());
                        info.setFailedNum(scheduledMsg.getFailedNum());
                        info.setMaxTime(scheduledMsg.getMaxTime());
                        list.add(info);
                    });
                }
            }
        }
        return AdminResult.success(list);
    }

    // HTP消息查询获取定时消息详情
    public AdminResult queryScheduledMsg(String addr, String nameSpace, String topic,
                                                       long startDeliveryTime, long endDeliveryTime, int num, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.SCHEDULED_MSG_DATA.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbQueryScheduledMsgDataReq.Builder builder = ClientBroker.CbQueryScheduledMsgDataReq.newBuilder();
        builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(1).build());
        if (nameSpace!=null && !"".equals(nameSpace)) {
            builder.setDomain(ByteString.copyFromUtf8(nameSpace + "\0"));
        }
        if (topic!=null && !"".equals(topic)) {
            builder.setTopic(ByteString.copyFromUtf8(topic + "\0"));
        }
        // Start time, end time and count are sent as given, without checks.
        builder.setDeliveryTime(startDeliveryTime);
        builder.setMaxDeliveryTime(endDeliveryTime);
        builder.setMaxNum(num);
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version", 1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
                new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                    }
                });
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryScheduledMsg,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryScheduledMsg from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        List<ScheduleMsgInfo> list = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                ClientBroker.CbQueryScheduledMsgDataResp resp = ClientBroker.CbQueryScheduledMsgDataResp.parseFrom(htpAttr.getValue());
                List<ClientBroker.MessageBuffer> messageList = resp.getMessageList();
                for (ClientBroker.MessageBuffer msg : messageList) {
                    ScheduleMsgInfo msgInfo = new ScheduleMsgInfo();
                    // Body bytes are copied out of the protobuf data, while id, tag, source domain
                    // and source topic are trimmed.
                    byte[] byteArray = msg.getData().toByteArray();
                    ClientBroker.SystemProperties systemAttr = msg.getSystemAttr();
                    msgInfo.setBody(byteArray);
                    msgInfo.setDeliveryTime(systemAttr.getDeliveryTime());
                    msgInfo.setMsgId(systemAttr.getMessageId().toStringUtf8().trim());
                    msgInfo.setSendTime(systemAttr.getSendTime());
                    msgInfo.setTag(systemAttr.getTag().toStringUtf8().trim());
                    msgInfo.setSourceNamespace(systemAttr.getSourceDomain().toStringUtf8().trim());
                    msgInfo.setSourceTopic(systemAttr.getSourceTopic().toStringUtf8().trim());
                    list.add(msgInfo);
                }
            }
        }
        return AdminResult.success(list);
    }

    // HTP消息查询根据消息offset查询单条数据
    public AdminResult queryMsgByServerMsgId(String addr, long raftTerm, long raftEntryIndex, int entryMsgOffset, String brokerName, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        // Looks a message up by the three parts this class formats into server message ids: raft
        // term, raft entry index and offset within the entry. It sends command 2029 with version 1
        // and the configured account.
        MessageServerMsgId buildMessage = new MessageServerMsgId();
        buildMessage.setCommandType(2029);
        buildMessage.setRaftTerm(raftTerm);
        buildMessage.setRaftEntryIndex(raftEntryIndex);
        buildMessage.setEntryMsgOffset(entryMsgOffset);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setVersion(1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(buildMessage);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryMsgByServerMsgId,---->broker:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryMsgByServerMsgId from  broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        // The decoded body is cast to the fetch response, and only the first entry of its message
        // list is read.
        ClientBroker.CbFetchMessageByOffsetMsgIdResp message = (ClientBroker.CbFetchMessageByOffsetMsgIdResp) response.getMessage();
        assert message != null;
        List<ClientBroker.OffsetMsgIdData> messagesList = message.getMessagesList();
        // Starts as NO_NEW_MSG. An empty list returns success with no data, and a non-success
        // entry status maps to its ResponseCode, or to FAIL when the code is unknown.
        PullResult pullResult = new PullResult(PullStatus.NO_NEW_MSG);
        if (!messagesList.isEmpty()) {
            ClientBroker.OffsetMsgIdData offsetMsgIdData = messagesList.get(0);
            if (offsetMsgIdData.getStatusValue() != ResponseCode.SUCCESS.getStateCode()) {
                ResponseCode responseEnum = ResponseCode.getResponseEnum(offsetMsgIdData.getStatusValue());
                return AdminResult.failure(responseEnum == null ? ResponseCode.FAIL : responseEnum);
            }
            pullResult.setTopic(offsetMsgIdData.getTopic().getTopic().toStringUtf8().trim());
            pullResult.setDomain(offsetMsgIdData.getTopic().getDomain().toStringUtf8().trim());
            ClientBroker.ConsumerMessageBuffer messages = offsetMsgIdData.getMessages();
            // parseMessageInfo gets a fresh RequestInfo, so group, filters and ack address come
            // from that object's defaults. The message is wrapped in a one-element list.
            parseMessageInfo(Collections.singletonList(messages), pullResult, clientConfig.getAttr2map(), brokerName, new RequestInfo());
            pullResult.setPullStatus(PullStatus.FOUND);
            return AdminResult.success(pullResult);
        }
        return AdminResult.success();
    }

    // getnamesvr 获取许可证信息
    public AdminResult getLicenseInfo(String addr, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        // Command 11 to the name server, with the configured account.
        buildMessage.setCommandType(11);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        // The remark comes from the name server code table, not from the reply.
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, statusCode);
        log.info("getLicenseInfo,---->nameSrv:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("getLicenseInfo from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        Properties p = new Properties();
        ClientNamesvr.CnGetLicenseDataResp license = (ClientNamesvr.CnGetLicenseDataResp) response.getMessage();
        // With a body, five keys are filled: licenseType is always standard, and times, broker
        // count and version follow as text. Without a body an empty Properties is returned as
        // success.
        if (license != null) {
            ClientNamesvr.LicenseData licenseInfo = license.getLicense();
            p.put("licenseType", "standard");
            p.put("expiryTime", String.valueOf(licenseInfo.getEndTime()));
            p.put("startTime", String.valueOf(licenseInfo.getStartTime()));
            p.put("maxBroker", String.valueOf(licenseInfo.getMaxBroker()));
            p.put("version", licenseInfo.getVersion());
            return AdminResult.success(p);
        }
        return AdminResult.success(p);
    }
    public AdminResult fetchTopicListFromNameSrv(String addr, String clusterName, String domainName, long timeoutMillis)
            throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        // Command 5 with the cluster and domain names. fetchNamespaceFromNameserver passes an
        // empty domain here.
        buildMessage.setCommandType(5);
        buildMessage.setDomain(domainName);
        buildMessage.setClusterName(clusterName);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        // Cast before the status check but only read after it, so a failure reply with no body is
        // still reported as a plain failure.
        ClientNamesvr.CnGetAllTopicResp cnGetAllTopicResp = (ClientNamesvr.CnGetAllTopicResp) response.getMessage();
        log.info("fetchTopicListFromNameSrv,---->nameSrv:[{}],[{}]",addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("fetchTopicListFromNameSrv from  nameserver [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }
        List<DomainTopicSet> result = new ArrayList<>();
        List<ClientNamesvr.DomainTopicSet> domainTopicsList = cnGetAllTopicResp.getDomainTopicsList();
        if (domainTopicsList != null) {
            domainTopicsList.forEach(domainTopicSet -> {
                // Each domain set becomes a DomainTopicSet with its trimmed domain and topic
                // names.
                DomainTopicSet domainTopic = new DomainTopicSet();
                domainTopic.setDomain(domainTopicSet.getDomain().toStringUtf8().trim());
                domainTopic.setTopics(domainTopicSet.getTopicsList().stream().map(bytes -> bytes.toStringUtf8().trim()).collect(Collectors.toList()));
                result.add(domainTopic);
            });
        }
        return AdminResult.success(result);
    }



    public AdminResult brokerResourceMoni(final String addr, final long timeoutMillis)
            throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
            RemotingConnectException, InvalidProtocolBufferException {

        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.BROKER_RESOURCES.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        Broker.BrokerStats.Builder builder = Broker.BrokerStats.newBuilder();
        final int clientVersion = 1;

        // Version 1 in the header and the map; the request has no other fields.
        builder.setCommonHeader(CommonHeader.Common
                .newBuilder()
                .setVersion(clientVersion)
                .build());
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version", clientVersion);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(),clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("brokerResourceMoni,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query resource from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        ServerResource resource = new ServerResource();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                Broker.BrokerStats brokerStats = Broker.BrokerStats.parseFrom(htpAttr.getValue());

                // Only the first process stat is read; an empty stat list throws
                // IndexOutOfBoundsException.
                CommonHeader.HtpProcStats htpProcStats = brokerStats.getStatList().get(0);
                ProcessResource processResource = new ProcessResource();
                processResource.setName(htpProcStats.getName().toStringUtf8().trim());
                processResource.setTitle(htpProcStats.getTitle().toStringUtf8().trim());
                processResource.setPid(htpProcStats.getPid());
                processResource.setParentId(htpProcStats.getParent());
                processResource.setPgid(htpProcStats.getPgid());
                processResource.setSessionId(htpProcStats.getSessid());
                processResource.setUid(htpProcStats.getUid());
                processResource.setEuid(htpProcStats.getEuid());
                processResource.setGid(htpProcStats.getGid());
                processResource.setEgid(htpProcStats.getEgid());
                processResource.setContextSwitches(htpProcStats.getContextSwitches());
                processResource.setVoluntarySwitches(htpProcStats.getVoluntarySwitches());
                processResource.setInvoluntarySwitches(htpProcStats.getInvoluntarySwitches());
                processResource.setStartTime(htpProcStats.getStartTime());
                processResource.setTimeSpent(htpProcStats.getTimeSpent());
                processResource.setNice(htpProcStats.getNice());
                // The state is stored as the enum's ordinal, so reordering the protobuf enum
                // changes the stored values.
                processResource.setState(htpProcStats.getState().ordinal());
                processResource.setCpuPercent(htpProcStats.getCpuPercent());
                processResource.setProcSize(htpProcStats.getProcSize());
                processResource.setProcResident(htpProcStats.getProcResident());

                // 系统内存总量
                long totalMem = brokerStats.getSystem().getMemoryList().stream().mapToLong(CommonHeader.HtpMemStats::getTotal).sum();
                // The sum of totals over every memory entry, so entries of 8 and 4 give 12.
                processResource.setTotalMem(totalMem);

                // Store and log on the same disk are reported as one entry
                List<DiskIoStats> diskIoStatsList = new ArrayList<>();
                CommonHeader.HtpDiskIOStats storeDisk = brokerStats.getStore();
                CommonHeader.HtpDiskIOStats logDisk = brokerStats.getLog();
                String storeDiskName = storeDisk.getDiskName().toStringUtf8().trim();
                String logDiskName = logDisk.getDiskName().toStringUtf8().trim();
                // Store and log on the same disk name merge into one entry with summed write
                // bytes, so 100 and 50 give 150. Total size comes from the first filesystem whose
                // trimmed device name matches, and no match throws IndexOutOfBoundsException.
                if (storeDiskName.equals(logDiskName)) {
                    DiskIoStats diskIoStats = new DiskIoStats();
                    diskIoStats.setDiskName(storeDiskName);
                    diskIoStats.setWriteBytes(storeDisk.getWriteBytes() + logDisk.getWriteBytes());
                    diskIoStats.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(storeDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIoStats);
                } else {
                    DiskIoStats diskIo_Store = new DiskIoStats();
                    diskIo_Store.setDiskName(storeDiskName);
                    diskIo_Store.setWriteBytes(storeDisk.getWriteBytes());
                    diskIo_Store.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(storeDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIo_Store);

                    DiskIoStats diskIo_Log = new DiskIoStats();
                    diskIo_Log.setDiskName(logDiskName);
                    diskIo_Log.setWriteBytes(logDisk.getWriteBytes());
                    diskIo_Log.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(logDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIo_Log);
                }
                processResource.setDiskIoStatsList(diskIoStatsList);

                List<NetIoStats> netIoStatsList = new ArrayList<>();
                List<CommonHeader.HtpNetIOStats> listenNioList = brokerStats.getListenNioList();
                List<CommonHeader.HtpNetIOStats> raftNioList = brokerStats.getRaftNioList();

                // A single listen and raft interface with the same name are merged into one entry
                if (listenNioList.size() == 1 && raftNioList.size() == 1) {
                    CommonHeader.HtpNetIOStats listenNet = listenNioList.get(0);
                    CommonHeader.HtpNetIOStats raftNet = raftNioList.get(0);
                    String listenNetName = listenNet.getInterfaceName().toStringUtf8().trim();
                    String raftNetName = raftNet.getInterfaceName().toStringUtf8().trim();
                    if (listenNetName.equals(raftNetName)) {
                        NetIoStats netIoStats = new NetIoStats();
                        netIoStats.setInterfaceName(listenNetName);
                        netIoStats.setRx(listenNet.getRx() + raftNet.getRx());
                        netIoStats.setTx(listenNet.getTx() + raftNet.getTx());
                        netIoStats.setIpackets(listenNet.getIpackets() + raftNet.getIpackets());
                        netIoStats.setOpackets(listenNet.getOpackets() + raftNet.getOpackets());
                        netIoStats.setIerrors(listenNet.getIerrors() + raftNet.getIerrors());
                        netIoStats.setOerrors(listenNet.getOerrors() + raftNet.getOerrors());
                        netIoStatsList.add(netIoStats);
                    } else {
                        // Arguments are passed as name, tx, rx and so on, so tx comes before rx
                        // here, the reverse of the setter calls above.
                        NetIoStats netIo_Listen = new NetIoStats(listenNetName, listenNet.getTx(), listenNet.getRx(), listenNet.getIpackets(), listenNet.getOpackets(), listenNet.getIerrors(), listenNet.getOerrors());
                        NetIoStats netIo_Raft = new NetIoStats(raftNetName, raftNet.getTx(), raftNet.getRx(), raftNet.getIpackets(), raftNet.getOpackets(), raftNet.getIerrors(), raftNet.getOerrors());
                        netIoStatsList.add(netIo_Listen);
                        netIoStatsList.add(netIo_Raft);
                    }
                } else {
                    // With any other count of listen or raft interfaces, each one is listed
                    // separately, listen first, and equal names are not merged.
                    listenNioList.forEach(listenNet -> {
                        netIoStatsList.add(new NetIoStats(listenNet.getInterfaceName().toStringUtf8().trim(), listenNet.getTx(), listenNet.getRx(), listenNet.getIpackets(), listenNet.getOpackets(), listenNet.getIerrors(), listenNet.getOerrors()));
                    });
                    raftNioList.forEach(raftNet -> {
                        netIoStatsList.add(new NetIoStats(raftNet.getInterfaceName().toStringUtf8().trim(), raftNet.getTx(), raftNet.getRx(), raftNet.getIpackets(), raftNet.getOpackets(), raftNet.getIerrors(), raftNet.getOerrors()));
                    });
                }
                processResource.setNetIoStatsList(netIoStatsList);

                resource.setProcessResource(processResource);
                // The whole system message is stored unchanged, and the acquisition time comes
                // from the broker.
                resource.setSystemResource(brokerStats.getSystem());

                resource.setAcqTime(brokerStats.getTime());

            }
        }
        return AdminResult.success(resource);
    }

    public AdminResult queryConsumerStats(final String addr
            , final List<NsTopicGroup> nsTopicGroupList, final long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        MessageConsumerStats buildMessage = new MessageConsumerStats();
        // Command 2060 with the namespace, topic and group list, version 1 and the configured
        // account.
        buildMessage.setCommandType(2060);
        buildMessage.setNsTopicGroupList(nsTopicGroupList);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setVersion(1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(buildMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryConsumerStats,---->broker:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryConsumerStats from  broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        Metrics.CbConsumerStatsRsp message = (Metrics.CbConsumerStatsRsp) response.getMessage();
        assert message != null;

        List<ConsumerStats> returnList = new ArrayList<>();
        List<Metrics.ConsumerStats> consumerStatsList = message.getConsumerStatsList();
        for (Metrics.ConsumerStats consumerStats : consumerStatsList) {
            ConsumerStats cs = new ConsumerStats();
            cs.setNamespace(consumerStats.getConsumer().getDomain().toStringUtf8().trim());
            cs.setTopic(consumerStats.getConsumer().getTopic().toStringUtf8().trim());
            cs.setGroup(consumerStats.getConsumer().getGroup().toStringUtf8().trim());
            cs.setConsumerMsgSize(consumerStats.getMsgTotalSize());
            cs.setConsumerMsgOffset(consumerStats.getAckOffset().getConsumequeueOffset());
            long minOffset = consumerStats.getTopicMinOffset().getConsumequeueOffset();
            long maxOffset = consumerStats.getTopicMaxOffset().getConsumequeueOffset();
            cs.setTopicMinOffset(minOffset);
            cs.setTopicMaxOffset(maxOffset);
            // The total is max + 1 - min, so max 19 and min 10 give 10. A min of -1 gives 0, while
            // max is not checked.
            cs.setTopicMsgTotal(minOffset != -1 ? (maxOffset + 1 - minOffset) : 0);
            cs.setConsumerOnlineCount(consumerStats.getConsumerOnlineCount());
            cs.setPullRequestCount(consumerStats.getPullRequestCount());
            // The consume model is stored as its numeric enum value.
            cs.setConsumeModel(consumerStats.getConsumeModelValue());

            returnList.add(cs);
        }
        return AdminResult.success(returnList);
    }

    /**
     * Unlike most admin calls, this one throws TLQClientException on failure and returns the list
     * directly.
     */
    public List<BrokerClusterInfo> getBrokerCluster(String addr, String clusterName, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
         List<BrokerClusterInfo> result = new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(7);
        buildMessage.setClusterName(clusterName);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        // The remark comes from the name server code table.
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        ClientNamesvr.CnGetBrokerClusterResp cnGetBrokerClusterResp = (ClientNamesvr.CnGetBrokerClusterResp) response.getMessage();
        log.info("getBrokerCluster,---->nameserver:[{}],[{}]", addr, remark);
        // A failure status is raised whether or not a response body was decoded.
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("getBrokerCluster from  nameserver [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            throw new TLQClientException(resultCode, remark);
        }
        assert cnGetBrokerClusterResp != null;
        for (ClientNamesvr.BrokerClusterInfo brokerClusterInfo1 : cnGetBrokerClusterResp.getBrokerClusterList()) {
            BrokerClusterInfo brokerClusterInfo = new BrokerClusterInfo();
            BrokerConfigInfo brokerConfigInfo = new BrokerConfigInfo();
            brokerConfigInfo.setBrokerName(brokerClusterInfo1.getBrokerConfig().getBrokerName().toStringUtf8().trim());
            brokerConfigInfo.setIp(brokerClusterInfo1.getBrokerConfig().getIp().toStringUtf8().trim());
            brokerConfigInfo.setPort(brokerClusterInfo1.getBrokerConfig().getPort());
            brokerConfigInfo.setAutoCreateTopic(brokerClusterInfo1.getBrokerConfig().getAutoCreateTopic());
            brokerConfigInfo.setClusterName(brokerClusterInfo1.getBrokerConfig().getClusterName().toStringUtf8().trim());
            brokerConfigInfo.setBrokerStatus(brokerClusterInfo1.getBrokerConfig().getBrokerStatus());

            brokerClusterInfo.setBrokerConfigInfo(brokerConfigInfo);
            List<BrokerRaftInfo> brokerRaftInfos = new ArrayList<>();
            for (ClientNamesvr.BrokerRaftInfo brokerRaftInfo1 : brokerClusterInfo1.getRaftNodesList()) {
                BrokerRaftInfo brokerRaftInfo = new BrokerRaftInfo();
                brokerRaftInfo.setBrokerId(brokerRaftInfo1.getBrokerId());
                brokerRaftInfo.setRole(brokerRaftInfo1.getRole());
                brokerRaftInfo.setRaftId(brokerRaftInfo1.getRaftId());
                brokerRaftInfo.setRaftTerm(brokerRaftInfo1.getRaftTerm());
                brokerRaftInfo.setBrokerName(brokerRaftInfo1.getBrokerName().toStringUtf8().trim());
                brokerRaftInfo.setIp(brokerRaftInfo1.getIp().toStringUtf8().trim());
                brokerRaftInfo.setPort(brokerRaftInfo1.getPort());
                brokerRaftInfo.setRegisterTime(brokerRaftInfo1.getRegisterTime());
                brokerRaftInfo.setLastActiveTime(brokerRaftInfo1.getLastActiveTime());
                brokerRaftInfo.setStatus(brokerRaftInfo1.getState());
                String brokerVer = brokerRaftInfo1.getBrokerVer().toStringUtf8();
                // An empty version string leaves brokerVer unset. One that trims to empty, such as
                // a single space, is shown as --, and any other value is trimmed.
                if (!"".equals(brokerVer) && null != brokerVer) {
                    brokerRaftInfo.setBrokerVer("".equals(brokerVer.trim()) ? "--" : brokerVer.trim());
                }
                brokerRaftInfos.add(brokerRaftInfo);
            }
            brokerClusterInfo.setBrokerRaftInfoList(brokerRaftInfos);
            result.add(brokerClusterInfo);
        }
        return result;
    }

    public AdminResult deleteOfflineBrokerList(String addr, String clusterName, String brokerName, String raftId,
                                               long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        // Command 15 names the broker to remove by cluster, broker name and raft id.
        buildMessage.setCommandType(15);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setClusterName(clusterName);
        buildMessage.setBrokerName(brokerName);
        buildMessage.setRaftId(raftId);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        log.info("deleteOfflineBrokerList,---->nameserver:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("Delete offline brokerList from nameServer [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }
        return AdminResult.success();
    }

    public AdminResult fetchClusterName(String addr, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        // Command 9 with only credentials; the reply body lists cluster names.
        buildMessage.setCommandType(9);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        log.info("fetchClusterName,---->nameserver:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("Get clusterName from nameServer [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }
        List<String> returnList = new ArrayList<>();
        ClientNamesvr.CnGetClusterNamesResp clusterNames = (ClientNamesvr.CnGetClusterNamesResp) response.getMessage();
        // A missing body still returns success, with an empty list.
        if (clusterNames != null) {
            List<ByteString> clusterNamesList = clusterNames.getClusterNamesList();
            returnList = clusterNamesList.stream().map(clusterName -> clusterName.toStringUtf8().trim()).collect(Collectors.toList());
            return AdminResult.success(returnList);
        }
        return AdminResult.success(returnList);
    }


    /**
     * 查询broker支持哪些协议
     * @param code
     * @param addr
     * @param timeoutMillis
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     * @throws TLQClientException
     */
    public CommonHeader.HtpProtocol getBrokerProtocolVersion(int code, String addr, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        BuildMessage buildMessage = new BuildMessage();
        // Handshake command 2023 with the configured account.
        buildMessage.setCommandType(2023);
        buildMessage.setUsername(this.clientConfig.getUsername());
        buildMessage.setPassword(this.clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("getBrokerProtocolVersion,---->broker:[{}],[{}]",addr,remark);
        // Returns the first protocol whose code equals code, or null when none match or the body
        // is missing. A failure status throws TLQClientException.
        if (ResponseCode.SUCCESS.getStateCode() == resultCode) {
            ClientBroker.CbHandshakeResp handshakeResp = (ClientBroker.CbHandshakeResp) response.getMessage();
            if (handshakeResp != null) {
                List<CommonHeader.HtpProtocol> protocolListList = handshakeResp.getProtocolListList();
                List<CommonHeader.HtpProtocol> matchingProtocols = protocolListList.stream().filter(p -> p.getCode() == code).collect(Collectors.toList());
                return matchingProtocols.isEmpty()?null:matchingProtocols.get(0);
            }
        } else {
            log.error("get ProtocolVersion from broker [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            throw new TLQClientException(resultCode, remark);
        }
        return null;
    }


    /**
     * 查询Producer或Consumer客户端信息
     * @param addr
     * @param clientIds
     * @param timeoutMillis
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    public AdminResult queryProducerAndConsumerClient(String addr, List<String> clientIds, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        MessageClientId buildMessage = new MessageClientId();
        // Command 2062 with the client ids, version 1 and the configured account.
        buildMessage.setCommandType(2062);
        buildMessage.setClientIds(clientIds);
        buildMessage.setUsername(this.clientConfig.getUsername());
        buildMessage.setPassword(this.clientConfig.getPassword());
        buildMessage.setVersion(1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(buildMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryProducerAndConsumerClient,---->broker:[{}],[{}]",addr,remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("queryProducerAndConsumerClient from broker [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode,remark);
        }
        ClientInstanceInfo instanceInfo = new ClientInstanceInfo();
        Metrics.CbFetchClientInstanceRsp clientInstanceRsp = (Metrics.CbFetchClientInstanceRsp) response.getMessage();
        // A missing body returns an empty ClientInstanceInfo as success.
        if(clientInstanceRsp == null ){
            return AdminResult.success(instanceInfo);
        }else {
            List<ProducerAndConsumerClient> producerClients = new ArrayList<>();
            List<ProducerAndConsumerClient> consumerClients = new ArrayList<>();
            List<Metrics.ClientInstance> instanceListList = clientInstanceRsp.getInstanceListList();
            for (Metrics.ClientInstance client : instanceListList) {
                String clientId = client.getClientid();
                String account = client.getAccount();
                List<Metrics.ClientSocket> socketListList = client.getSocketListList();
                // Each socket adds one entry per producer group and one per consumer group,
                // joining the instance's id and account with the socket's address, version and
                // language. Times are kept both raw and as formatted text.
                for (Metrics.ClientSocket clientSocket : socketListList) {
                    String clientIp = clientSocket.getClientIp();
                    int clientPort = clientSocket.getClientPort();
                    String clientVersion = clientSocket.getClientVersion();
                    String language = clientSocket.getLanguage();
                    List<Metrics.ClientProducerGroup> producerGroupList = clientSocket.getProducerGroupList();
                    for (Metrics.ClientProducerGroup cbg :
                            producerGroupList) {
                        producerClients.add(new ProducerAndConsumerClient(clientId, clientIp, clientPort, cbg.getGroupName(), cbg.getCreateTime(), DateUtil.longToStringDate(cbg.getCreateTime()),
                                cbg.getLastActiveTime(), DateUtil.longToStringDate(cbg.getLastActiveTime()), clientVersion, language, account));
                    }
                    List<Metrics.ClientConsumerGroup> consumerGroupList = clientSocket.getConsumerGroupList();
                    for (Metrics.ClientConsumerGroup ccg :
                            consumerGroupList) {
                        consumerClients.add(new ProducerAndConsumerClient(clientId, clientIp, clientPort, ccg.getGroupName(), ccg.getCreateTime(), DateUtil.longToStringDate(ccg.getCreateTime()),
                                ccg.getLastActiveTime(), DateUtil.longToStringDate(ccg.getLastActiveTime()), clientVersion, language, account));
                    }
                }
            }
            // Counts distinct non-empty accounts, so instances with a, a, empty and b give 2.
            long accountNum = instanceListList.stream().map(Metrics.ClientInstance::getAccount)
                    .filter(account -> account != null && !account.isEmpty())
                    .distinct()
                    .count();
            instanceInfo.setAccountNum(accountNum);
            // The connection count comes from the reply, not from the number of sockets listed.
            instanceInfo.setSocketConnNum(clientInstanceRsp.getSocketConnNum());
            instanceInfo.setConsumerClients(consumerClients);
            instanceInfo.setProducerClients(producerClients);
            return AdminResult.success(instanceInfo);
        }
    }


    /**
     *创建群组级过滤规则
     * @param addr
     * @param groupFilterRules
     * @param timeoutMillis
     * @param version
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws InvalidProtocolBufferException
     */
    public AdminResult createGroupFilterRule(final String addr, final List<GroupFilterRule> groupFilterRules,final long timeoutMillis,final Integer version) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.GROUP_FILTER_RULE.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());
        ClientBroker.CbGroupFilterRuleReq.Builder builder = ClientBroker.CbGroupFilterRuleReq.newBuilder();
        // A null version leaves the header unset and also puts null under version in the map.
        if(version != null){
            builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(version).build());
        }
        for (GroupFilterRule gfr:
              groupFilterRules) {
            ClientBroker.GroupFilterRule.Builder rule = ClientBroker.GroupFilterRule.newBuilder();
            rule.setGroup(ByteString.copyFromUtf8(gfr.getGroupName()+"\0"));
            // The expression is sent without a NUL terminator, unlike the group name.
            rule.setSubExpr(ByteString.copyFromUtf8(gfr.getSubExpr()));
            builder.addGroupRules(rule);
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version",version);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, this.clientConfig.getUsername() == null ? null : new Properties() {
            {
                put(CommonHeader.HtpAttrType.ACCESS_KEY .name(), clientConfig.getUsername());
                put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
            }
        });
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("createGroupFilterRule,---->BrokerAddr:[{}],[{}]", addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            // For the mismatch code, the broker's existing rules are logged, one line per group.
            // Any other failure logs only the status. Both cases return failure.
            if(statusCode != ResponseCode.CB_GROUP_FILTER_RULE_MISMATCH.getStateCode()) {
                log.error("createGroupFilterRule from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            }else {
                for (CommonHeader.HtpAttr htpAttr :
                        response.getAttrsList()) {
                    if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                        ClientBroker.CbGroupFilterRuleResp resp = ClientBroker.CbGroupFilterRuleResp.parseFrom(htpAttr.getValue());
                        List<ClientBroker.GroupFilterRule> groupRulesList = resp.getGroupRulesList();
                        for (ClientBroker.GroupFilterRule grl :
                                groupRulesList) {
                            String groupName = grl.getGroup().toStringUtf8().trim();
                            String filterRule = grl.getSubExpr().toStringUtf8().trim();
                            log.error("createGroupFilterRule from broker [{}] groupName [{}] filterRule [{}] already exists. exception {}", addr, groupName,filterRule, "Error codes :" + statusCode + "，Exception :" + remark);
                        }
                    }
                }
            }
            return AdminResult.failure(statusCode,remark);
        }
        return AdminResult.success();
    }

    /**
     * 查询群组过滤规则
     * @param addr
     * @param groupNames
     * @param timeoutMillis
     * @param version
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws InvalidProtocolBufferException
     */
    public AdminResult queryGroupFilterRule(final String addr, final List<String> groupNames,final long timeoutMillis,final Integer version) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.GROUP_FILTER_RULE.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbGroupFilterRuleReq.Builder builder = ClientBroker.CbGroupFilterRuleReq.newBuilder();
        if(version != null){
            builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(version).build());
        }
        // Null or empty group names send an empty rule list.
        if(groupNames != null && !groupNames.isEmpty()) {
            for (String group :
                    groupNames) {
                ClientBroker.GroupFilterRule.Builder rule = ClientBroker.GroupFilterRule.newBuilder();
                rule.setGroup(ByteString.copyFromUtf8(group + "\0"));
                builder.addGroupRules(rule);
            }
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version",version);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, this.clientConfig.getUsername() == null ? null : new Properties() {
            {
                put(CommonHeader.HtpAttrType.ACCESS_KEY .name(), clientConfig.getUsername());
                put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
            }
        });
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryGroupFilterRule,---->BrokerAddr:[{}],[{}]", addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryGroupFilterRule from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode,remark);
        }
        List<GroupFilterRule> list = new ArrayList<>();
        for(CommonHeader.HtpAttr htpAttr : response.getAttrsList()){
            if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                ClientBroker.CbGroupFilterRuleResp resp = ClientBroker.CbGroupFilterRuleResp.parseFrom(htpAttr.getValue());
                List<ClientBroker.GroupFilterRule> groupRulesList = resp.getGroupRulesList();
                for (ClientBroker.GroupFilterRule grl :
                        groupRulesList) {
                    GroupFilterRule gfr = new GroupFilterRule();
                    gfr.setGroupName(grl.getGroup().toStringUtf8().trim());
                    gfr.setSubExpr(grl.getSubExpr().toStringUtf8().trim());
                    list.add(gfr);
                }
            }
        }
        return AdminResult.success(list);
    }

    /**
     * 删除群组级过滤规则
     * @param addr
     * @param groupNames
     * @param timeoutMillis
     * @param version
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     */
    public AdminResult deleteGroupFilterRule(final String addr, final List<String> groupNames,final long timeoutMillis,final Integer version) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.GROUP_FILTER_RULE.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        ClientBroker.CbGroupFilterRuleReq.Builder builder = ClientBroker.CbGroupFilterRuleReq.newBuilder();
        if(version != null){
            builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(version).build());
        }
        // Each group name becomes one rule with no expression.
        for (String group:
                groupNames) {
            ClientBroker.GroupFilterRule.Builder rule = ClientBroker.GroupFilterRule.newBuilder();
            rule.setGroup(ByteString.copyFromUtf8(group+"\0"));
            builder.addGroupRules(rule);
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),builder.build().toByteArray());
        pro.put("version",version);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, this.clientConfig.getUsername() == null ? null : new Properties() {
            {
                put(CommonHeader.HtpAttrType.ACCESS_KEY .name(), clientConfig.getUsername());
                put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
            }
        });
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("delGroupFilterRule,---->BrokerAddr:[{}],[{}]",addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("delGroupFilterRule from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode,remark);
        }
        return AdminResult.success();
    }

    /**
     * 获取namesvr的配置
     * @param addr
     * @param timeoutMillis
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     */
    public AdminResult queryNameserverConfig(String addr, long timeoutMillis) throws RemotingException, InterruptedException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setUsername(this.clientConfig.getUsername());
        buildMessage.setPassword(this.clientConfig.getPassword());
        // Command 17 with the configured account.
        buildMessage.setCommandType(17);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("getBrokerConfig,---->BrokerAddr:[{}],[{}]", addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("get config from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode,remark);
        }
        Properties p = new Properties();
        // The body is read right after a success status, with no null check.
        ClientNamesvr.CnGetCfgInfoResp message = (ClientNamesvr.CnGetCfgInfoResp) response.getMessage();
        List<ClientBroker.ConfigInfo> infoList = message.getInfoList();
        for (ClientBroker.ConfigInfo brokerConf :
                infoList) {
            String configName = brokerConf.getConfigName();
            String configValue = brokerConf.getConfigValue().toStringUtf8().trim();
            p.put(configName, configValue);
        }
        return AdminResult.success(p);
    }


    /**
     * 查询broker是否为HTP2.0.2
     * @param addr
     * @param timeoutMillis
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     */
    public boolean isHTP202Broker(String addr,long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),CommonHeader.HtpOperation.QUERY_OP.name());
        // A domain query with version 1 is sent only so the reply's header version can be read.
        pro.put("version",1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, this.clientConfig.getUsername() == null ? null : new Properties() {
            {
                put(CommonHeader.HtpAttrType.ACCESS_KEY .name(), clientConfig.getUsername());
                put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
            }
        });
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        log.info("query broker version whether HTP202:[{}],---->BrokerAddr:[{}],[{}]", addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,resultCode));
        // Only auth failure and admin deny return false. Any other status, success or not, goes on
        // to the header check.
        if (ResponseCode.CB_AUTH_FAILED.getStateCode() == resultCode ||  ResponseCode.CB_PERM_ADMIN_DENY.getStateCode() == resultCode) {
            log.error("query broker version from broker [{}] exception {}", addr, "Error codes :" + resultCode+ "，Exception :" +response.getRemark());
            return false;
        } else {
            HtpAdmin.HtpAdminCmdResp message = (HtpAdmin.HtpAdminCmdResp) response.getMessage();
            CommonHeader.Common commonHeader = message.getCommonHeader();
            // True when the reply's common header version is 0, false for any other version.
            return commonHeader.getVersion() == 0;
        }
    }

    /**
     * 查询namesvr是HTP2.0.2版本
     *
     * @param addr
     * @param timeoutMillis
     * @return
     * @throws InterruptedException
     * @throws RemotingConnectException
     * @throws RemotingSendRequestException
     * @throws RemotingTimeoutException
     * @throws TLQClientException
     */
    public boolean isHTP202Nameserver(final String addr, long timeoutMillis) throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, TLQClientException {
        // Sends a route query with fixed cluster, topic and domain names only to read the name
        // server's protocol list, after versionControl for that address.
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClusterName("defaultCluster");
        buildMessage.setTopic("topic1");
        buildMessage.setDomain("defaultNameSpace");
        buildMessage.setUsername(this.clientConfig.getUsername());
        buildMessage.setPassword(this.clientConfig.getPassword());
        buildMessage.setCommandType(1);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        versionController.versionControl(commonMessage, addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        ClientNamesvr.CnTopicRouteResp routeResp = (ClientNamesvr.CnTopicRouteResp) response.getMessage();
        assert routeResp != null;
        List<CommonHeader.HtpProtocol> namesvrProtocolList = routeResp.getNamesvrProtocolList();
        // A null or empty protocol list gives true, and any entries give false.
        if(namesvrProtocolList == null || namesvrProtocolList.isEmpty()){
            return true;
        }
        return false;
    }



    public CommonHeader.HtpProtocol getNameSrvProtocolVersion(int code, String addr,final long timeoutMillis)  throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, TLQClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClusterName("defaultCluster");
        buildMessage.setTopic("topic1");
        buildMessage.setDomain("defaultNameSpace");
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setCommandType(1);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        versionController.versionControl(commonMessage,addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        ClientNamesvr.CnTopicRouteResp routeResp = (ClientNamesvr.CnTopicRouteResp)response.getMessage();
        assert routeResp != null;
        List<CommonHeader.HtpProtocol> namesvrProtocolList = routeResp.getNamesvrProtocolList();
        if (namesvrProtocolList == null || namesvrProtocolList.isEmpty()){
            return null;
        }
        // The first protocol whose code equals code, or null when none match or the list is empty.
        List<CommonHeader.HtpProtocol> matchingProtocols = namesvrProtocolList.stream().filter(i -> i.getCode() == code).collect(Collectors.toList());

        return matchingProtocols.isEmpty() ? null : matchingProtocols.get(0);
    }

    public void submitConsumerAck(final String addr, final ConsumerAck consumerAck,ConsumeMessageContext context, final long timeoutMillis)  throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        // Both checks throw code 100 before anything is built or sent.
        if (Validators.isEmpty(addr)) {
            throw new TLQBrokerException(100, "The broker address cannot be empty!");
        }
        if (consumerAck == null) {
            throw new TLQBrokerException(100, "commit ack is null");
        }
        // Command 2036 built from the ack, followed by the configured account and versionControl
        // for this broker.
        ConsumerAckRequest commonMessage = MessageUtils.bulidConsumerMessageAck(consumerAck, 2036);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        versionController.versionControl(commonMessage,addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        // Oneway: no reply is awaited, so a broker-side rejection is never seen here, and only
        // send errors are thrown.
        remotingClient.invokeOneway(addr, request, timeoutMillis);
        // Compared before the increment, so the first call logs, then calls 101, 201 and so on.
        // The counter is a plain field shared by every caller of this instance.
        if (this.consumerAckControlTimes++ % 100 == 0) {
            log.info("queue/topic/file: {} addr: {} pull message reply to ack request: {}",consumerAck.getTopic(), addr, consumerAck);
        }
        // The request id is the opaque of the encoded command, so trace hooks can match the ack to
        // its request.
        if (context != null){
            context.setRequestId(request.getOpaque());
        }
    }

    public TopicPublishInfo getTopicRouteInfoFromNameServer(final String addr, final String clientId, final TopicMapping topicMapping, final long timeoutMillis)  throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        // A fresh TopicPublishInfo for every lookup, so results never mix with an earlier route.
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setModeType(topicMapping.getModeType());
        buildMessage.setTopic(topicMapping.getTopic());
        buildMessage.setClientId(clientId);
        buildMessage.setProducerId(topicMapping.getProducerIdOrConsumerId());
        buildMessage.setDomain(topicMapping.getDomain());
        buildMessage.setClusterName(topicMapping.getClusterName());
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setCommandType(1);
        // putGet from the mapping decides which brokers filterBrokerIndex admits.
        return getTopicPublishInfo(addr,timeoutMillis, topicPublishInfo, buildMessage,topicMapping.getPutGet());
    }

    public void closeAddr(String addr) {
        remotingClient.closeChannel(addr);
    }

    @Deprecated
    public TopicPublishInfo consumeRollbackByTimeToNameSrv(final String addr, final ConsumerRollBack rollBack, final long timeoutMillis) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
        // Rollback request under command 5 with the configured account. Success returns an empty
        // TopicPublishInfo, and any other status throws with the raw remark.
        RollbackByTimeRequest commonMessage = MessageUtils.bulidRollBackMessage(rollBack, 5);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        if (ResponseCode.SUCCESS.getStateCode() == response.getStatusCode()) {
            return topicPublishInfo;
        }
        throw new TLQClientException(response.getStatusCode(), response.getRemark());
    }

    public SendResult sendMessage(final String addr, final TopicBrokerInfo brokerInfo, final Message msg, final long timeoutMillis, final TLQClientInstance instance, final CommunicationMode communicationMode, SendMessageContext context,
                                  TLQProducerInner producer) throws RemotingException, TLQBrokerException,InterruptedException, TLQClientException {
        // No callback, no retries, and a null broker id and route info, so the UDP async branch
        // and the async retry paths see nulls.
        return sendMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance, 0, null, null, context, producer);
    }

    public void sendRequestRespnse(String addr, RequestorResp resp, long timeoutMillis) throws InterruptedException, RemotingSendRequestException, RemotingTimeoutException, RemotingTooMuchRequestException, RemotingConnectException {

        // The body length is logged before building, so a null body throws NullPointerException
        // before anything is sent.
        log.info("RequestId:[{}],RequestMessageBodyLength:[{}],Broker:[{}]<-----", resp.getRequestorID(), resp.getBody().length, addr);
        Request commonMessage = MessageUtils.getRequestResponseMessage(resp);
        // Command 1519, sent oneway with no reply awaited.
        commonMessage.setCommandType(1519);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        remotingClient.invokeOneway(addr, request, timeoutMillis);
    }

    public SendRequestResult sendRequestMessage(final String addr, final TopicBrokerInfo brokerInfo, final RequestMessage msg, final long timeoutMillis, final TLQClientInstance instance, final CommunicationMode communicationMode,RequestProducer producer) throws RemotingException, TLQBrokerException, InterruptedException {
        // No callback and no retries.
        return sendRequestMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance, 0, producer);
    }

    public SendRequestResult sendRequestMessage(final String addr, final TopicBrokerInfo brokerInfo, final RequestMessage msg, final long timeoutMillis, final CommunicationMode communicationMode, final RequestCallback sendCallback, final TLQClientInstance instance,int retryTimesWhenSendFailed,RequestProducer producer) throws RemotingException, TLQBrokerException, InterruptedException {
        // Time spent building is taken off the budget. If building took longer than timeoutMillis,
        // the call throws RemotingTooMuchRequestException; otherwise the remainder is passed on.
        long beginStartTime = System.currentTimeMillis();
        String producerId = producer.getProducerId();
        Request commonMessage = MessageUtils.getRequestMessage(msg, instance.getClientId(), producerId);
        // Command 1019 for request messages.
        commonMessage.setCommandType(1019);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        switch (communicationMode) {
            case ONEWAY:
                remotingClient.invokeOneway(addr, request, timeoutMillis);
                // Oneway returns SEND_OK with the producer id and body at once.
                return new SendRequestResult(SendStatus.SEND_OK, producerId, msg.getBody());
            case ASYNC:
                final AtomicInteger times = new AtomicInteger();
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeAsync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }
                sendRequestMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback, retryTimesWhenSendFailed, times,instance,producer);
                // Async returns null, and the outcome reaches only the callback.
                return null;
            case SYNC:
                long costTimeSync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeSync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }
                return sendRequestMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
            default:
                assert false;
                break;
        }
        return null;
    }

    private void sendRequestMessageAsync(final String addr, final TopicBrokerInfo brokerInfo, final RequestMessage msg, final long timeoutMillis, final RemotingCommand request, final RequestCallback sendCallback, final int retryTimesWhenSendFailed, final AtomicInteger times,final TLQClientInstance instance,RequestProducer producer) throws InterruptedException, RemotingException {
        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
            @Override
            public void onComplete(ResponseFuture responseFuture) {
                // beginStartTime is taken inside the callback, so cost covers only the callback's
                // own work before a retry.
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // Without a callback, a received response is dropped. A missing response still
                // reaches the retry path, where onException on the null callback is caught and
                // ignored.
                if (null == sendCallback && response!=null) {
                    return;
                }
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendRequestResult sendResult = processSendRequestResponse(msg, response);
                        assert sendResult != null;
                        log.info("RequestId:[{}],MessageBodyLength:[{}] topic:[{}] ----->Broker:[{}], [{}]", msg.getRequestorID(), msg.getBody().length, msg.getSvcnames().iterator().next(), addr, response.getRemark());
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable e) {
                        }
                    } catch (Exception e) {
                        boolean needRetry = false;
                        if (e instanceof TLQBrokerException){
                            TLQBrokerException brokerException = (TLQBrokerException)e;
                            // Requestor-not-registered removes this broker from the instance's
                            // register table and marks the failure for retry. Any other error goes
                            // straight to the callback.
                            if (ResponseCode.CB_REQUESTOR_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()){
                                instance.removeClientRegisterBrokerTableBroker(producer.getProducerId(),brokerInfo);
                                needRetry = true;
                            }
                        }
                        onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, e, needRetry,producer);
                    }
                } else {
                    // No response: send failure, timeout and unknown cause all retry, each with
                    // its own message.
                    if (!responseFuture.isSendRequestOK()) {
                        TLQClientException ex = new TLQClientException("sendRequestMessageAsync request failed", responseFuture.getCause());
                        onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true,producer);
                    } else if (responseFuture.isTimeout()) {
                        TLQClientException ex = new TLQClientException("sendRequestMessageAsync wait response timeout " + responseFuture.getTimeoutMillis() + "ms", responseFuture.getCause());
                        onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true,producer);
                    } else {
                        TLQClientException ex = new TLQClientException("sendRequestMessageAsync unknow reseaon", responseFuture.getCause());
                        onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, ex, true,producer);
                    }
                }
            }
        });
    }

    public QueryGroupProgressResult getConsumerProgress(final String addr, final String domainName, String topicName, String consumerGroupNames, final long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException, TLQClientException {
        QueryGroupProgressRequest commonMessage = MessageUtils.getQueryGroupProgressRequest(domainName, topicName, consumerGroupNames);
        // Command 2039 with the configured account, adapted for the broker address.
        commonMessage.setCommandType(2039);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        versionController.versionControl(commonMessage,addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        // Domain and topic are set here after parsing, because the response handler leaves them
        // empty.
        QueryGroupProgressResult result = processQueryGroupProgressResponse(response);
        result.setDomain(domainName);
        result.setTopic(topicName);
        return result;
    }

    /**
     * Reads a 2039 response (CbConsumerProgressQueryResp: the topic's min/max offsets and one
     * GroupProgress per asked group) into a result for the first group listed; the caller sets the
     * domain and topic. A status other than SUCCESS is thrown as a TLQBrokerException.
     */
    public QueryGroupProgressResult processQueryGroupProgressResponse(RemotingCommand response) throws TLQBrokerException {
        if (ResponseCode.SUCCESS.getStateCode() != response.getStatusCode()) {
            throw new TLQBrokerException(response.getStatusCode(), response.getRemark() == null
                    ? ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()) : response.getRemark());
        }
        ClientBroker.CbConsumerProgressQueryResp resp = (ClientBroker.CbConsumerProgressQueryResp) response.getMessage();
        if (resp == null) {
            throw new TLQBrokerException(response.getStatusCode(), "The body of the consumer progress response is empty");
        }
        QueryGroupProgressResult queryGroupProgressResult = new QueryGroupProgressResult();
        queryGroupProgressResult.setMaxOffset(resp.getMaxOffset().getConsumequeueOffset());
        queryGroupProgressResult.setMinOffset(resp.getMinOffset().getConsumequeueOffset());
        queryGroupProgressResult.setStatusCode(response.getStatusCode());
        // -1 stands for a group without any committed offset, as in the admin progress query.
        queryGroupProgressResult.setConsumerOffset(-1L);
        // Only the first group's progress is read. With none, the result keeps the whole reply's
        // status and offset -1.
        if (resp.getProgressListCount() > 0) {
            ClientBroker.GroupProgress groupProgress = resp.getProgressList(0);
            queryGroupProgressResult.setGroupName(groupProgress.getGroup().toStringUtf8().trim());
            queryGroupProgressResult.setStatusCode(groupProgress.getStatusCode());
            queryGroupProgressResult.setConsumerOffset(groupProgress.getOffset().getConsumequeueOffset());
        }
        return queryGroupProgressResult;
    }

    private SendRequestResult sendRequestMessageSync(final String addr, final RequestMessage msg, long timeoutMillis, final RemotingCommand request) throws RemotingException, TLQBrokerException, InterruptedException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // The response is dereferenced for logging with no null check.
        log.info("RequestId:[{}],MessageBodyLength:[{}] topic:[{}] ----->Broker:[{}], [{}]", msg.getRequestorID(), msg.getBody().length, msg.getSvcnames().iterator().next(), addr, response.getRemark());
        SendRequestResult sendRequestResult = processSendRequestResponse(msg, response);
        log.info("ServerId:[{}],ResponseMessageLength:[{}]<------Broker:[{}]", sendRequestResult.getRequestorID(), sendRequestResult.getBody().length, addr);
        return sendRequestResult;
    }

    private SendRequestResult processSendRequestResponse(RequestMessage msg, RemotingCommand response) throws TLQBrokerException {
        SendStatus sendStatus = SendStatus.SEND_OK;
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
    }

    private void onRequestExceptionImpl(final RequestMessage msg, final long timeoutMillis, final RemotingCommand request, final RequestCallback sendCallback, TLQClientInstance instance, int timesTotal, final AtomicInteger curTimes, Exception e,boolean needRetry,RequestProducer producer) {
        // curTimes counts attempts across the whole chain: with timesTotal 2, the first two
        // retryable failures send again and the third reaches the callback.
        int tmp = curTimes.incrementAndGet();
        if (needRetry && tmp <= timesTotal) {
            // A broker is chosen again from the message's service names on each retry.
            TopicBrokerInfo messageQueue = producer.selectOneMessageQueueForTopicPublishInfo(msg.getSvcnames());
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async request send msg by retry {} times, brokerAddr={}", tmp, addr);
            try {
                sendRequestMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback, timesTotal, curTimes,instance, producer);
            } catch (InterruptedException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1,false,producer);
            } catch (RemotingException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1,true,producer);
            }
        } else {
            try {
                // Exceptions thrown by the callback itself are swallowed.
                sendCallback.onException(e);
            } catch (Exception e1) {
            }
        }
    }

    public SendBatchResult sendBatchMessage(final String addr, final String brokerName, final TopicBrokerInfo brokerInfo, final BatchMessage message, final long timeoutMillis, CommunicationMode communicationMode, final SendBatchCallback sendCallback, final TopicPublishInfo topicPublishInfo, final TLQClientInstance instance, final int retryTimesWhenSendFailed, SendMessageContext context,TLQProducerInner producer) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        long beginStartTime = System.currentTimeMillis();
        String domain = producer.getDomain();
        // The batch is built with the producer's domain and the config.
        MessageRequest commonMessage = MessageUtils.buildBatchMessage(message, domain,clientConfig);
        versionController.versionControl(commonMessage,addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        ProtocolType protocolType =  producer.getProtocolType();
        // UDP producers always send oneway, whatever mode was asked for.
        if (protocolType == ProtocolType.UDP) {
            communicationMode = CommunicationMode.ONEWAY;
        }
        if (context != null) {
            // Set before sending so that hooks see the request id and message list in every mode.
            context.setRequestId(request.getOpaque());
            context.setMessage(message.getMessages());
        }
        switch (communicationMode) {
            case ONEWAY:
                remotingClient.invokeOneway(addr, request, timeoutMillis);
                // Oneway runs the after hook here with a SEND_OK result, since no reply will come.
                if (context != null) {
                    context.setSendResult(new SendResult(SendStatus.SEND_OK));
                    producer.executeSendMessageHookAfter(context);
                }
                return null;
            case ASYNC:
                final AtomicInteger times = new AtomicInteger();
                // Time spent building is subtracted from the budget, and going over budget throws
                // RemotingTooMuchRequestException.
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeAsync) {
                    throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
                }
                sendBatchMessageAsync(addr, brokerName, brokerInfo, message, timeoutMillis - costTimeAsync, request, sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, context, producer);
                return null;
            case SYNC:
                long costTimeSync = System.currentTimeMillis() - beginStartTime;
                if (timeoutMillis < costTimeSync) {
                    throw new RemotingTooMuchRequestException("sendBatchMessage call timeout");
                }
                return sendBatchMessageSync(addr, message, timeoutMillis - costTimeSync, request);
            default:
                assert false;
                break;
        }
        return null;
    }

    public RemotingCommand sendFileMessage(final String addr, final SplitFileMessage msg, final long timeoutMillis,
                                           final TLQClientInstance instance,int commandType) throws RemotingException, InterruptedException {
        // The command type comes from the caller, and the raw response is returned without a
        // status check.
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(instance.getClientId());
        FileRequest fileRequest = MessageUtils.bulidFileMessage(msg, buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(fileRequest);
        return this.remotingClient.invokeSync(addr, request, timeoutMillis);
    }



    public SendResult sendMessage(String addr,TopicBrokerInfo brokerInfo,Message msg,long timeoutMillis,
                                  CommunicationMode communicationMode,SendCallback sendCallback,TLQClientInstance instance,
                                  int retryTimesWhenSendFailed, String brokerId,TopicPublishInfo topicPublishInfo, SendMessageContext context,
                                  TLQProducerInner producer) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {

        long beginStartTime = System.currentTimeMillis();

        String producerId = producer.getProducerId();
        String domain = producer.getDomain();
        BuildMessage buildMessage = new BuildMessage();
        // Every single send uses MessageUtils.SEND_MESSAGE_COMMAND, the code that has a version
        // processor registered in the constructor.
        buildMessage.setCommandType(MessageUtils.SEND_MESSAGE_COMMAND);
        buildMessage.setClientId(instance.getClientId());
        buildMessage.setProducerId(producerId);
        buildMessage.setGroupname(producer.getProducerGroupName());
        buildMessage.setDomain(domain);
        // Dead-letter topic and max reconsume times come from the config on every send.
        buildMessage.setDeadLetterTopic(clientConfig.getDeadLetterTopic());
        buildMessage.setMaxReconsumeTimes(clientConfig.getMaxReconsumeTimes());
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        MessageRequest commonMessage = MessageUtils.buildSendMessage(msg,buildMessage,communicationMode);

        // The mode is stored on the built message as well as passed to the builder.
        commonMessage.setCommunicationMode(communicationMode);
        versionController.versionControl(commonMessage, addr);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        if (context != null) {
            context.setRequestId(request.getOpaque());
            context.setMessage(Collections.singletonList(msg));
        }
        // UDP: ONEWAY and SYNC both go out oneway and return SEND_OK at once, with no broker reply
        // read. A mode outside the three returns null.
        if (producer.getProtocolType() == ProtocolType.UDP) {
            switch (communicationMode) {
                case ONEWAY:
                case SYNC:
                    remotingClient.invokeOneway(addr, request, timeoutMillis);
                    return new SendResult(SendStatus.SEND_OK,msg.getMsgId());
                case ASYNC:
                    // The caller runs the after-send hook only for SYNC and ONEWAY, so it runs
                    // here, once: with the result when the write returned, else with the
                    // exception.
                    SendResult udpResult = null;
                    try {
                        remotingClient.invokeOneway(addr, request, timeoutMillis);
                        // brokerId is the argument as given, and the short overload passes null.
                        udpResult = new SendResult(SendStatus.SEND_OK, msg.getMsgId(), brokerId);
                        if (context != null) {
                            context.setSendResult(udpResult);
                            producer.executeSendMessageHookAfter(context);
                        }
                        if (sendCallback != null) {
                            sendCallback.onSuccess(udpResult);
                        }
                    } catch (Exception e) {
                        // udpResult stays null only when invokeOneway threw. A throw from the hook
                        // or from onSuccess therefore does not run the hook twice, though it still
                        // reaches onException.
                        if (context != null && udpResult == null) {
                            context.setException(e);
                            producer.executeSendMessageHookAfter(context);
                        }
                        if (sendCallback != null) {
                            sendCallback.onException(e);
                        }
                    }
                    break;
            }
        }else{
            switch (communicationMode) {
                case ONEWAY:
                    remotingClient.invokeOneway(addr, request, timeoutMillis);
                    return new SendResult(SendStatus.SEND_OK, msg.getMsgId());

                // brokerId is handed over in sendMessageAsync's brokerName slot, so it becomes the
                // name on the result and in the retry logs.
                case ASYNC:
                    AtomicInteger times = new AtomicInteger();
                    long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                    if (timeoutMillis < costTimeAsync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    this.sendMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback,
                            retryTimesWhenSendFailed, times, brokerId, topicPublishInfo, instance, context, producer);
                    return null;
                case SYNC:
                    long costTimeSync = System.currentTimeMillis() - beginStartTime;
                    if (timeoutMillis < costTimeSync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    // The budget left after building goes to the sync call.
                    return this.sendMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
                default:
                    assert false;
                    break;
            }
        }
        return null;
    }

    public SendResult sendMessageSync(String addr, Message msg, long timeoutMillis, RemotingCommand request)
            throws RemotingException, TLQBrokerException, InterruptedException {

        // The opaque, message id, body length and topic are logged at debug once the reply
        // arrives.
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.debug("requestId:[{}],MessageId:[{}],MessageBodyLength:[{}] topic:[{}] ----->Broker:[{}], [{}]",
                request.getOpaque(), msg.getMsgId(), msg.getBody().length, msg.getTopic(), addr, response.getRemark());
        // A non-success status throws; success reads offsets from the ack.
        return this.processSendResponse(msg, response);
    }

    public SendBatchResult sendBatchMessageSync(String addr, BatchMessage msg, long timeoutMillis, RemotingCommand request)
            throws RemotingException, TLQBrokerException, InterruptedException {

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.debug("RequestId:[{}], MessageCollectionSize:[{}], MessageBodyLength:[{}], Topic:[{}] ----->Broker:[{}], [{}]",
                request.getOpaque(),msg.getMessages().size(), msg.getMessageBodyLength(), request.getTopic(), addr,response.getRemark());
        // The request's own opaque is passed so the reply can be matched to it.
        return this.processSendBatchResponse(msg, request.getOpaque(), response);
    }

    private void sendBatchMessageAsync(final String addr,final String brokerName,final TopicBrokerInfo brokerInfo,final BatchMessage message,
                                       final long timeoutMillis,final RemotingCommand request,final SendBatchCallback sendCallback,final TopicPublishInfo topicPublishInfo,
                                       final TLQClientInstance instance,final int retryTimesWhenSendFailed,final AtomicInteger times,final SendMessageContext context,
                                       final TLQProducerInner producer) throws InterruptedException, RemotingException {

        // busyDelayCount starts from the broker's busy count when a next request time is set, and
        // it is raised on each busy reply of this send.
        AtomicInteger busyDelayCount = new AtomicInteger(0);
        // A null broker ends at the callback with the no-available-broker error, before anything
        // is sent.
        if (brokerInfo == null) {
            handleNoAvailableBroker(sendCallback,context,producer);
            return;
        } else if (brokerInfo.getBrokerBusy() != 0) {
            if (brokerInfo.getNextRequestTime() == -1L) {

            } else {
                busyDelayCount.set(brokerInfo.getBrokerBusy());
                log.warn("broker {} is busy,busycount[{}],next request at[{}],thread-{}",brokerName,
                        brokerInfo.getBrokerBusy(), brokerInfo.getNextRequestTime(), Thread.currentThread().getName());
                long curTime = System.currentTimeMillis();
                long diff = brokerInfo.getNextRequestTime() - curTime;
                if (diff > 0) {

                } else {

                }
            }
        }

        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
            @Override
            public void onComplete(ResponseFuture responseFuture) {

                // Timing uses the future's begin timestamp, so cost also covers the wait for the
                // reply.
                long beginStartTime = responseFuture.getBeginTimestamp();
                RemotingCommand response = responseFuture.getResponseCommand();
                // Without a callback, only the hook and the latency record run, and a broker error
                // is dropped.
                if (null == sendCallback && response != null) {
                    try {
                        SendBatchResult sendResult = TLQClientAPIImpl.this.processSendBatchResponse(message, request.getOpaque(), response);
                        sendResult.setBrokerName(brokerName);
                        if(context != null){
                            context.setSendBatchResult(sendResult);
                            producer.executeSendMessageHookAfter(context);
                        }
                    } catch (TLQBrokerException e) {
                    }
                    producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                            System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    return;
                }

                // cost is measured from the start of this send. It is subtracted from the
                // budget handed to the retry, so any retry runs with the remaining time.
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        // The reply's opaque must match the request's; otherwise the result is
                        // SEND_FAILED rather than an exception.
                        SendBatchResult sendResult = TLQClientAPIImpl.this.processSendBatchResponse(message, request.getOpaque(), response);
                        sendResult.setBrokerName(brokerName);
                        if (context != null) {
                            context.setSendBatchResult(sendResult);
                            producer.executeSendMessageHookAfter(context);
                        }
                        log.debug("requestId:[{}], MessageCollectionSize:[{}], MessageBodyLength:[{}], Topic:[{}] ----->Broker:[{}],[{}]",request.getOpaque(),
                                message.getMessages().size(),message.getMessageBodyLength(),request.getTopic(),addr,response.getRemark());
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable e) {
                        }
                        // Success records the elapsed time with false, and the failure paths below
                        // pass true.
                        producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                                System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    } catch (Exception e) {
                        boolean needRetry = false;
                        if (e instanceof TLQBrokerException) {
                            TLQBrokerException brokerException = (TLQBrokerException) e;
                            if (ResponseCode.CB_PRODUCER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()) {
                                //broker unregister can not write,need remove broker and retry
                                instance.removeAndUnRegisterBroker(producer.getProducerId(), brokerInfo);
                                needRetry = true;
                            }
                            // Busy replies raise the stored busy count and go straight to the
                            // retry path, skipping the clear below.
                            if (ResponseCode.CB_RESOURCE_BUSY.getStateCode() == brokerException.getResponseCode()) {
                                busyDelayCount.incrementAndGet();
                                log.warn("broker {} return busy,current busyDelay[{}],thread-{}",brokerName,
                                        busyDelayCount,Thread.currentThread().getName());
                                brokerInfo.setBrokerBusy(busyDelayCount.get());
                                TLQClientAPIImpl.this.onBatchExceptionImpl(brokerName, message, timeoutMillis - cost, request, sendCallback,
                                        topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,context,producer);
                                return;
                            }
                            // Any other broker error clears the busy state, records the latency
                            // with true, and retries only when marked above.
                            log.warn("broker {} return success,clear busy state.",brokerInfo.getBrokerUniqueId());
                            busyDelayCount.set(0);
                            brokerInfo.clearBusyState();
                            producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                                    System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);

                            TLQClientAPIImpl.this.onBatchExceptionImpl(brokerName,message, timeoutMillis - cost, request,
                                    sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,context,producer);
                        } else {
                            // Any other failure ends the send and reaches the callback.
                            TLQClientAPIImpl.this.onBatchExceptionImpl(brokerName,message, timeoutMillis - cost, request,
                                    sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, false,context,producer);
                        }

                    }
                } else {
                    // No reply at all is recorded with true before the retry decision.
                    producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                            System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                    if (!responseFuture.isSendRequestOK()) {
                        TLQClientException ex = new TLQClientException("sendBatchMessageAsync request failed",
                                responseFuture.getCause());
                        TLQClientAPIImpl.this.onBatchExceptionImpl(brokerName,message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true,context,producer);
                    } else if (responseFuture.isTimeout()) {
                        TLQClientException ex = new TLQClientException("sendBatchMessageAsync wait response timeout "
                                + responseFuture.getTimeoutMillis() + "ms", responseFuture.getCause());
                        TLQClientAPIImpl.this.onBatchExceptionImpl(brokerName,message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true,context,producer);
                    } else {
                        TLQClientException ex = new TLQClientException("sendBatchMessageAsync unknow reseaon",
                                responseFuture.getCause());
                        TLQClientAPIImpl.this.onBatchExceptionImpl(brokerName,message, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                                retryTimesWhenSendFailed, times, ex, true,context,producer);
                    }
                }
            }
        });
    }

    private void sendMessageAsync(final String addr,final TopicBrokerInfo brokerInfo, final Message msg, final long timeoutMillis,
                                 final RemotingCommand request, final SendCallback sendCallback, final int retryTimesWhenSendFailed,
                                 final AtomicInteger times, final String brokerName,final TopicPublishInfo topicPublishInfo,
                                 final TLQClientInstance instance, final SendMessageContext context, final TLQProducerInner producer) throws InterruptedException, RemotingException {

        // Same flow as sendBatchMessageAsync, but for one message and a SendCallback.
        AtomicInteger busyDelayCount = new AtomicInteger(0);
        if (brokerInfo == null) {
            handleNoAvailableBroker(sendCallback,context,producer);
            return;
        } else if (brokerInfo.getBrokerBusy() != 0) {
            if (brokerInfo.getNextRequestTime() == -1L) {

            } else {
                busyDelayCount.set(brokerInfo.getBrokerBusy());
                log.warn("broker {} is busy,busycount[{}],next request at[{}],thread-{}",brokerName,
                        brokerInfo.getBrokerBusy(), brokerInfo.getNextRequestTime(), Thread.currentThread().getName());
                long curTime = System.currentTimeMillis();
                long diff = brokerInfo.getNextRequestTime() - curTime;
                if (diff > 0) {
                } else {
                }
            }
        }

        this.remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
            @Override
            public void onComplete(ResponseFuture responseFuture) {

                long beginStartTime = responseFuture.getBeginTimestamp();
                RemotingCommand response = responseFuture.getResponseCommand();
                // Throwable is caught here, so even errors from the hook are dropped.
                if (null == sendCallback && response != null) {
                    try {
                        SendResult sendResult = TLQClientAPIImpl.this.processSendResponse(msg, response);
                        sendResult.setBrokerName(brokerName);
                        if(context != null){
                            context.setSendResult(sendResult);
                            producer.executeSendMessageHookAfter(context);
                        }
                    } catch (Throwable e) {
                    }
                    producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                            System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    return;
                }
                // cost is measured from the start of this send. Only the remaining budget is
                // passed to a retry.
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendResult sendResult = TLQClientAPIImpl.this.processSendResponse(msg, response);
                        // processSendResponse either throws or returns a new result, so the assert
                        // holds.
                        assert sendResult != null;
                        sendResult.setBrokerName(brokerName);
                        if (context != null) {
                            context.setSendResult(sendResult);
                            producer.executeSendMessageHookAfter(context);
                        }
                        log.debug("requestId:[{}],MessageId:[{}],MessageBodyLength:[{}] Topic:[{}] ----->Broker:[{}],[{}]",request.getOpaque(),
                                msg.getMsgId(),msg.getBody().length,msg.getTopic(),addr,response.getRemark());
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable e) {
                        }
                        producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                                System.currentTimeMillis() - responseFuture.getBeginTimestamp(), false);
                    } catch (Exception e) {
                        boolean needRetry = false;
                        if (e instanceof TLQBrokerException) {
                            TLQBrokerException brokerException = (TLQBrokerException) e;
                            if (ResponseCode.CB_PRODUCER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()) {
                                //broker unregister can not write,need remove broker and retry
                                instance.removeAndUnRegisterBroker(producer.getProducerId(), brokerInfo);
                                needRetry = true;
                            }
                            // Busy replies raise the stored busy count and retry without clearing
                            // it.
                            if (ResponseCode.CB_RESOURCE_BUSY.getStateCode() == brokerException.getResponseCode()) {
                                busyDelayCount.incrementAndGet();
                                log.warn("broker {} return busy,current busyDelay[{}],thread-{}",brokerName,busyDelayCount,
                                        Thread.currentThread().getName());
                                brokerInfo.setBrokerBusy(busyDelayCount.get());
                                TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request, sendCallback,
                                        topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,context,producer);
                                return;
                            }
                            log.warn("broker {} return success,clear busy state.",brokerName);
                            busyDelayCount.set(0);
                            brokerInfo.clearBusyState();
                            producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                                            System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);

                            TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request,
                                    sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,context,producer);
                        } else {
                            // Any other failure ends the send and reaches the callback.
                            TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request,
                                    sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, false,context,producer);
                        }

                    }
                } else {
                    // No reply counts against the broker before the retry decision.
                    producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                                    System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);
                    if (!responseFuture.isSendRequestOK()) {
                        TLQClientException ex = new TLQClientException("sendMessageAsync request failed",
                            responseFuture.getCause());
                        TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                            retryTimesWhenSendFailed, times, ex, true,context,producer);
                    } else if (responseFuture.isTimeout()) {
                        TLQClientException ex = new TLQClientException("sendMessageAsync wait response timeout "
                            + responseFuture.getTimeoutMillis() + "ms", responseFuture.getCause());
                        TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                            retryTimesWhenSendFailed, times, ex, true,context,producer);
                    } else {
                        TLQClientException ex = new TLQClientException("sendMessageAsync unknow reseaon",
                                responseFuture.getCause());
                        TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request, sendCallback, topicPublishInfo, instance,
                            retryTimesWhenSendFailed, times, ex, true,context,producer);
                    }
                }
            }
        });
    }



    private void onBatchExceptionImpl(String brokerName,
                                     BatchMessage msg,
                                     long timeoutMillis,
                                     RemotingCommand request,
                                     SendBatchCallback sendCallback,
                                     TopicPublishInfo topicPublishInfo,
                                     TLQClientInstance instance,
                                     final int timesTotal,
                                     final AtomicInteger curTimes,
                                     Exception e,
                                     boolean needRetry,
                                     SendMessageContext context,
                                     TLQProducerInner producer) {
        // The counter rises on every entry, including the recursive calls below that send nothing,
        // so an unusable route also runs out after timesTotal more steps.
        int tmp = curTimes.incrementAndGet();
        // Final failure: the after hook gets the exception, then the callback does, and errors
        // from the callback are swallowed.
        if (!needRetry || tmp > timesTotal) {
            if (context != null) {
                context.setException(e);
                producer.executeSendMessageHookAfter(context);
            }

            try {
                sendCallback.onException(e);
            } catch (Exception ignored) {
            }

            return;
        }

        String retryBrokerName = brokerName;
        TopicBrokerInfo messageQueue = null;
        // tmp is at least 1 here, so the route is always refreshed from the name server before a
        // retry broker is chosen.
        if (tmp > 0) {
            // The topic of the first message in the batch drives the refresh.
            topicPublishInfo = forceUpdateRouteInfo(topicPublishInfo, instance, producer, msg.getMessages().iterator().next().getTopic());
        }
        if (topicPublishInfo == null || !topicPublishInfo.ok()) {
            // 路由信息不可用时，沿用上一个broker重试
            onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                    sendCallback, topicPublishInfo, instance,
                    timesTotal, curTimes, e, true, context, producer);
            return;
        } else {
            // The last broker's name is passed to the selector.
            TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, brokerName);
            if (mqChosen == null) { // 如果这里也为null，说明没有可用的broker，提前退出
                handleNoAvailableBroker(sendCallback, context, producer);
                return;
            }
            messageQueue = mqChosen;
            retryBrokerName = String.valueOf(mqChosen.getBrokerName());
            // A broker counts as usable when it is not busy or when it has no next request time
            // set.
            if (messageQueue.getBrokerBusy()==0 || messageQueue.getNextRequestTime()==-1) {
                // 如果正常
            } else {
                // If all brokers are busy, the send ends with the busy error; otherwise this pick
                // counts as an attempt and selection repeats.
                if (topicPublishInfo.allBusyFlag()) {
                    // 如果所有队列都是busy
                    handleBusyBroker(sendCallback, context, producer);
                   return;
                } else {

                    onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                            sendCallback, topicPublishInfo, instance,
                            timesTotal, curTimes, e, true, context, producer);
                    return;
                }
            }
        }

        // 经过上面需要重试的处理，如果messageQueue不再为null，才进行下一步操作
        if (messageQueue != null) {
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async batchSend msg by retry {} times.  brokerAddr={}, brokerId={}", tmp, addr, retryBrokerName);
            // Interruption stops retrying. Too-many-requests retries without a latency record.
            // Other remoting errors first record 3000 ms with true.
            try {
                sendBatchMessageAsync(addr, retryBrokerName, messageQueue, msg, timeoutMillis, request, sendCallback,
                        topicPublishInfo, instance,
                        timesTotal, curTimes, context, producer);
            } catch (InterruptedException e1) {
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e1, false, context, producer);
            } catch (RemotingTooMuchRequestException e2) {
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e2, true, context, producer);
            } catch (RemotingException e3) {
                producer.updateFaultItem(messageQueue.getBrokerUniqueId(), 3000L, true);

                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e3, true, context, producer);
            }
        } else { // 没有选中可用的broker
            handleNoAvailableBroker(sendCallback, context, producer);
        }
    }

    private void handleBusyBroker(SendBatchCallback sendCallback, SendMessageContext context, TLQProducerInner producer) {
        log.error("broker all busy!");
        // Busy error: the CB_RESOURCE_BUSY code with its broker remark, reported to the hook and
        // then to the callback.
        TLQBrokerException e = new TLQBrokerException(ResponseCode.CB_RESOURCE_BUSY.getStateCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, ResponseCode.CB_RESOURCE_BUSY.getStateCode()));
        if (context != null) {
            context.setException(e);
            producer.executeSendMessageHookAfter(context);
        }
        try {
            sendCallback.onException(e);
        } catch (Exception ignored) {
        }
    }

    private void handleNoAvailableBroker(SendBatchCallback sendCallback, SendMessageContext context, TLQProducerInner producer) {
        log.error("no available broker!");
        // Code 11012. The hook sees the exception before the callback does.
        TLQClientException e = new TLQClientException(11012, "No available broker nodes!");
        if (context != null) {
            context.setException(e);
            producer.executeSendMessageHookAfter(context);
        }
        try {
            sendCallback.onException(e);
        } catch (Exception ignored) {
        }
    }

    private void onDelayExceptionImpl(String brokerName,Message msg, long timeoutMillis, RemotingCommand request,
                                              SendCallback sendCallback, TopicPublishInfo topicPublishInfo, int timesTotal, final AtomicInteger curTimes,
                                              TLQClientInstance instance, TLQBrokerException e, SendMessageContext context, TLQProducerInner producer)  throws TLQBrokerException{

        String retryBrokerName = null;
        TopicBrokerInfo messageQueue = null;
        if (topicPublishInfo != null) {
            messageQueue = producer.selectBrokerForDelay(topicPublishInfo,brokerName);
        }
        if (messageQueue == null) { // 没有可用的延迟broker
            handleNoAvailableBroker(sendCallback, context, producer);
            return;
        }
        // The exception is thrown back to the caller only when the chosen broker is busy and the
        // response code is CB_RESOURCE_BUSY. Otherwise the message is sent again.
        if(messageQueue.getBrokerBusy()==0 || messageQueue.getNextRequestTime()==-1 || ResponseCode.CB_RESOURCE_BUSY.getStateCode() != e.getResponseCode()){

        } else {
            log.error("broker all busy!");
            throw new TLQBrokerException(e.getResponseCode(), e.getErrorMessage());

        }
        retryBrokerName = String.valueOf(messageQueue.getBrokerName());
        String addr = instance.findBrokerAddressInPublish(messageQueue);
        try {
            sendMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback,timesTotal, curTimes,retryBrokerName, topicPublishInfo, instance, context, producer);
        } catch (InterruptedException e1) {
            onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes,
                    e1, false, context, producer);
        } catch (RemotingConnectException e1) {
            producer.updateFaultItem(messageQueue.getBrokerUniqueId(), 3000L, true);
            onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes,
                    e1, true, context, producer);
        } catch (RemotingTooMuchRequestException e1) {
            onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes,
                    e1, true, context, producer);
        } catch (RemotingException e1) {
            producer.updateFaultItem(messageQueue.getBrokerUniqueId(), 3000L, true);
            onExceptionImpl(retryBrokerName, msg, timeoutMillis, request, sendCallback, topicPublishInfo, instance, timesTotal, curTimes,
                    e1, true, context, producer);
        }
    }



    private void onExceptionImpl(String brokerName, Message msg, long timeoutMillis, RemotingCommand request,
                                 SendCallback sendCallback, TopicPublishInfo topicPublishInfo, TLQClientInstance instance,
                                 final int timesTotal, final AtomicInteger curTimes, Exception e, boolean needRetry, SendMessageContext context,
                                 TLQProducerInner producer) {
        // Same counting as onBatchExceptionImpl: recursive steps that send nothing also use up
        // attempts.
        int tmp = curTimes.incrementAndGet();
        if (!needRetry || tmp > timesTotal) {
            if (context != null) {
                context.setException(e);
                producer.executeSendMessageHookAfter(context);
            }

            try {
                // The error is logged before the callback.
                log.error("Exception occurred", e);
                sendCallback.onException(e);
            } catch (Exception ignored) {
            }

            return;
        }

        String retryBrokerName = brokerName;
        TopicBrokerInfo messageQueue = null;
        if (tmp > 0) {
            // The route is refreshed on every retry with the failed message's topic.
            topicPublishInfo = forceUpdateRouteInfo(topicPublishInfo, instance, producer, msg.getTopic());
        }
        if (topicPublishInfo == null || !topicPublishInfo.ok()) {
            // 路由信息不可用时，沿用上一个broker重试
            onExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                    sendCallback, topicPublishInfo, instance,
                    timesTotal, curTimes, e, true, context, producer);
            return;
        } else {
            TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, brokerName);
            if (mqChosen == null) { // 如果这里也为null，说明没有可用的broker，提前退出
                handleNoAvailableBroker(sendCallback, context, producer);
                return;
            }
            messageQueue = mqChosen;
            retryBrokerName = String.valueOf(mqChosen.getBrokerName());
            // Usable when not busy or when no next request time is set.
            if (messageQueue.getBrokerBusy()==0 || messageQueue.getNextRequestTime()==-1) {
                // 如果正常
            } else {
                if (topicPublishInfo.allBusyFlag()) {
                    // 如果所有队列都是busy
                    handleBusyBroker(sendCallback, context, producer);
                    return;
                } else {

                    onExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                            sendCallback, topicPublishInfo, instance,
                            timesTotal, curTimes, e, true, context, producer);
                    return;
                }
            }
        }

        // 经过上面需要重试的处理，如果messageQueue不再为null，才进行下一步操作
        if (messageQueue != null) {
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async send msg by retry {} times. topic={}, brokerAddr={}, brokerId={}", tmp, msg.getTopic(), addr, retryBrokerName);
            try {
                sendMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback,
                        timesTotal, curTimes, retryBrokerName, topicPublishInfo, instance, context, producer);
            } catch (InterruptedException e1) {
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e1, false, context, producer);
            } catch (RemotingTooMuchRequestException e2) {
                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e2, true, context, producer);
            } catch (RemotingException e3) {
                // Remoting errors other than too-many-requests first record a 3000 ms latency with
                // true.
                producer.updateFaultItem(messageQueue.getBrokerUniqueId(), 3000L, true);

                onExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e3, true, context, producer);
            }
        } else { // 没有选中可用的broker
            handleNoAvailableBroker(sendCallback, context, producer);
        }
    }

    private void handleBusyBroker(SendCallback sendCallback, SendMessageContext context, TLQProducerInner producer) {
        log.error("broker all busy!");
        TLQBrokerException e = new TLQBrokerException(ResponseCode.CB_RESOURCE_BUSY.getStateCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, ResponseCode.CB_RESOURCE_BUSY.getStateCode()));
        if (context != null) {
            context.setException(e);
            producer.executeSendMessageHookAfter(context);
        }
        try {
            sendCallback.onException(e);
        } catch (Exception ignored) {
        }
    }

    private void handleNoAvailableBroker(SendCallback sendCallback, SendMessageContext context, TLQProducerInner producer) {
        log.error("no available broker!");
        TLQClientException e = new TLQClientException(11012, "No available broker nodes!");
        if (context != null) {
            context.setException(e);
            producer.executeSendMessageHookAfter(context);
        }
        try {
            sendCallback.onException(e);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds a producer mapping from the producer's own settings, with a null middle argument and
     * the failed topic, then asks the instance for a fresh route. The result may be null or not
     * ok, and the callers check both.
     */
    private static TopicPublishInfo forceUpdateRouteInfo(TopicPublishInfo topicPublishInfo, TLQClientInstance instance, TLQProducerInner producer, String topicName) {
        TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(producer.getDomain(),
                producer.getModeType(), null, producer.getPutGet(), producer.getProducerId(),
                producer.getProducerGroupName(),producer.getClusterName());
        topicMapping.setTopic(topicName);
        log.warn("force update route info,balanceMode:[{}],topic:[{}],modeType:[{}].",
                instance.getBalanceMode(),topicName,producer.getModeType());
        return instance.updateTopicRouteInfoFromNameServer(topicMapping);
    }

    private SendBatchResult processSendBatchResponse(BatchMessage msg, int requestId, RemotingCommand response) throws TLQBrokerException {
        // 如果返回值不为成功，则抛出异常

        if(CommonHeader.StatusCode.SUCCESS.getNumber() != response.getStatusCode()){
            // A non-success status throws with the broker remark.
            log.error("SendBatch batchId:{},Response:{} ==》{}", requestId,response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
            throw new TLQBrokerException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        } else if (requestId != response.getOpaque()) {
            log.error("RequestId mismatch! Expected: {}, Actual: {}", requestId, response.getOpaque());
            return new SendBatchResult(SendStatus.SEND_FAILED,String.valueOf(requestId));
        }


        ClientBroker.CbProducerSendMessageResp messageAck = (ClientBroker.CbProducerSendMessageResp) response.getMessage();

        // A missing body or no entries also give SEND_FAILED.
        if (messageAck == null || CollectionUtils.isEmpty(messageAck.getEntriesList())) {
            log.error("MessageAck is null or entries list is empty. RequestId: {}", requestId);
            return new SendBatchResult(SendStatus.SEND_FAILED,String.valueOf(requestId));
        }

        // getSerializedSize 0 means every field of the single entry has its default value, so
        // success is reported with no offset map.
        if (messageAck.getEntriesList().size() == 1 && messageAck.getEntriesList().get(0).getSerializedSize() == 0) {
            //只有一条返回信息，且为默认值时，直接返回成功信息
            return new SendBatchResult(SendStatus.SEND_OK,String.valueOf(requestId));
        } else {
            return getSendBatchResultSetOffsetMsgId(msg, requestId, messageAck);
        }

    }

    @NotNull
    private static SendBatchResult getSendBatchResultSetOffsetMsgId(BatchMessage msg, int requestId, ClientBroker.CbProducerSendMessageResp messageAck) {
        // Offsets come only from the first entry, and their count must equal the batch size, so 3
        // messages need 3 offset ids.
        if (messageAck.getEntriesList().get(0).getOffsetMsgidList().size() != msg.getMessages().size()) {
            log.error("Entries list size mismatch. Expected: {}, Actual: {}. RequestId: {}", msg.getMessages().size(), messageAck.getEntriesList().size(), requestId);
            return new SendBatchResult(SendStatus.SEND_FAILED,String.valueOf(requestId));
        }

        // Any entry with a non-success status fails the whole batch.
        boolean hasFailedMessage = messageAck.getEntriesList().stream()
                .anyMatch(i -> CommonHeader.StatusCode.SUCCESS.getNumber() != i.getStatus());
        if (hasFailedMessage) {
            log.error("Found failed message in entries list. RequestId: {}", requestId);
            return new SendBatchResult(SendStatus.SEND_FAILED,String.valueOf(requestId));
        }

        // 创建从 Message ID 到 OffsetMsgIdString 的映射
        Map<String, String> msgIdToOffsetMap = new HashMap<>(msg.getMessages().size());
        Iterator<Message> msgIterator = msg.getMessages().iterator();
        Iterator<ClientBroker.OffsetMsgId> entryIterator = messageAck.getEntriesList().get(0).getOffsetMsgidList().iterator();

        while (msgIterator.hasNext() && entryIterator.hasNext()) {
            ClientBroker.OffsetMsgId offsetMsgId1 = entryIterator.next();
            // Each id is term@index@offset in lower-case hex, so term 5, index 255 and offset 16
            // give 5@ff@10. Messages and ids pair up in order.
            String offsetMsgId = Long.toHexString(offsetMsgId1.getRaftTerm()) + "@" + Long.toHexString(offsetMsgId1.getRaftEntryIndex()) + "@"
                    + Integer.toHexString(offsetMsgId1.getEntryMsgOffset());

        msgIdToOffsetMap.put(msgIterator.next().getMsgId(),offsetMsgId);
        }
        return new SendBatchResult(SendStatus.SEND_OK,String.valueOf(requestId),msgIdToOffsetMap);
    }

    private SendResult processSendResponse(Message msg, RemotingCommand response) throws TLQBrokerException {

        // 如果返回值不为成功，则抛出异常
        if(CommonHeader.StatusCode.SUCCESS.getNumber() != response.getStatusCode()){
            // A non-success status throws with the broker remark.
            log.error("Send MsgId:{},Response:{} ==》{}", msg.getMsgId(),response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
            throw new TLQBrokerException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }

        ClientBroker.CbProducerSendMessageResp messageAck = (ClientBroker.CbProducerSendMessageResp) response.getMessage();
        // A missing body or no entries give SEND_FAILED for the message id.
        if (messageAck == null || CollectionUtils.isEmpty(messageAck.getEntriesList())) {
            log.error("MessageAck is null or entries list is empty. RequestId: {}", response.getOpaque());
            return new SendResult(SendStatus.SEND_FAILED,msg.getMsgId());
        }

        // Only the first entry's status is checked, and a failure there gives SEND_FAILED.
        if(CommonHeader.StatusCode.SUCCESS.getNumber() != messageAck.getEntriesList().get(0).getStatus()){
            log.error("Found failed message in entries list. RequestId: {}", response.getOpaque());
            return new SendResult(SendStatus.SEND_FAILED,msg.getMsgId());
        }else if (messageAck.getEntriesList().size() == 1 && messageAck.getEntriesList().get(0).getSerializedSize() == 0) {
            //只有一条返回信息，且为默认值时，直接返回成功信息
            return new SendResult(SendStatus.SEND_OK, msg.getMsgId());
        }else {
            List<ClientBroker.OffsetMsgId> offsetMsgidList = messageAck.getEntriesList().get(0).getOffsetMsgidList();
            if (!offsetMsgidList.isEmpty()) {
                // The first offset id is formatted as in the batch path; with none, success
                // carries no offset id.
                String offsetMsgId = Long.toHexString(offsetMsgidList.get(0).getRaftTerm()) + "@" + Long.toHexString(offsetMsgidList.get(0).getRaftEntryIndex()) + "@"
                + Integer.toHexString(offsetMsgidList.get(0).getEntryMsgOffset());

                // The cluster comes from the config, not from the reply.
                return new SendResult(SendStatus.SEND_OK, msg.getMsgId(),clientConfig.getCluster(),offsetMsgId);
            } else
                return new SendResult(SendStatus.SEND_OK, msg.getMsgId());
        }
    }


    public PullResult pullMessage(final String addr, PullMessageRequest requestHeader, final long timeoutMillis
            , final CommunicationMode communicationMode, final PullCallback pullCallback) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        // Command 2034 with the configured account and versionControl for this broker.
        PullMessageReq commonMessage = MessageUtils.bulidMessage(requestHeader,2034);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());

        versionController.versionControl(commonMessage, addr);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        // Broker name, topic and RequestInfo ride on the request object so the reply handler can
        // label messages, filter them locally and ack the skipped ones.
        request.setBrokerName(requestHeader.getBrokerName());
        request.setTopic(requestHeader.getTopic());

        RequestInfo requestInfo = new RequestInfo(addr,commonMessage);
        requestInfo.setTagFilter(requestHeader.getTagFilter());
        requestInfo.setSqlFilter(requestHeader.getSqlFilter());

        request.setRequestInfo(requestInfo);

        // ONEWAY is not supported and returns null. The assert fires only when assertions are
        // enabled.
        switch (communicationMode) {
            case ONEWAY:
                assert false;
                return null;
            case ASYNC:
                this.pullMessageAsync(addr, request, timeoutMillis, pullCallback);
                return null;
            case SYNC:
                return this.pullMessageSync(addr, request, timeoutMillis);
            default:
                assert false;
                break;
        }

        return null;
    }






  @Deprecated
  public PullFileResult pullFileMessage(final String addr,
                                        final PullMessageRequest pullMessageRequest,
                                        final long timeoutMillis,
                                        final CommunicationMode communicationMode,
                                        final PullFileCallback pullFileCallback)
          throws RemotingException, TLQBrokerException, InterruptedException {


    // Same command 2034 as pullMessage, but with no credentials, no versionControl and no
    // RequestInfo.
    PullMessageReq commonMessage= MessageUtils.bulidMessage(pullMessageRequest, 2034);

    RemotingCommand request=  MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

    request.setBrokerName(pullMessageRequest.getBrokerName());

    request.setTopic(pullMessageRequest.getTopic());

    switch (communicationMode) {
      case ONEWAY:
        assert false;
        return null;
      case ASYNC:
        pullFileMessageAsync(addr, request, timeoutMillis, pullFileCallback);
        return null;
      case SYNC:
        return pullFileMessageSync(addr, request, timeoutMillis);
      default:
        assert false;
        break;
    }

    return null;
  }

  @Deprecated
  public DownloadResponse downloadFileMessage(final String addr,
                                              final DownloadRequest downloadRequest,
                                              final long timeoutMillis)
          throws RemotingException, TLQBrokerException, InterruptedException {

    // Command 1013 download request.
    DownloadFileRequest commonMessage= MessageUtils.bulidDownloadMessage(downloadRequest, 1013);

    RemotingCommand request= MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

    RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);

    return this.processDownloadFileResponse(response);
  }

  private void pullMessageAsync(
      final String addr,
      final RemotingCommand request,
      final long timeoutMillis,
      final PullCallback pullCallback
  ) throws RemotingException, InterruptedException {
    this.remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
      @Override
      public void onComplete(ResponseFuture responseFuture) {
        // The log line reads the group from the RequestInfo that pullMessage set.
        RemotingCommand response = responseFuture.getResponseCommand();
        if (response != null) {
          log.debug(
              "pullMessage Async RequestId:[{}]，Broker:[{}]，Topic:[{}]，Group:[{}]----> [{}][{}]",
              request.getOpaque(), addr, request.getTopic(), request.getRequestInfo().getGroup(),
              response.getStatusCode(), response.getRemark());
          try {

            // Any exception from parsing or from onSuccess goes to onException, so a callback may
            // see both for one reply.
            PullResult pullResult = processPullResponse(response, request);
            assert pullResult != null;
            pullCallback.onSuccess(pullResult);
          } catch (Exception e) {
            pullCallback.onException(e);
          }
        } else {
          // No reply: send failure, timeout and unknown cause each become a TLQClientException
          // with the address and request text.
          if (!responseFuture.isSendRequestOK()) {
            pullCallback.onException(new TLQClientException(
                "send request failed to " + addr + ". Request: " + request, responseFuture.getCause()));
          } else if (responseFuture.isTimeout()) {
            pullCallback.onException(new TLQClientException("wait response from " + addr + " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: " + request,
                responseFuture.getCause()));
          } else {
            pullCallback.onException(new TLQClientException("unknown reason. addr: " + addr + ", timeoutMillis: " + timeoutMillis + ". Request: " + request,
                responseFuture.getCause()));
          }
        }
      }
    });
  }

  private void pullFileMessageAsync(
          final String addr,
          final RemotingCommand request,
          final long timeoutMillis,
          final PullFileCallback pullCallback
  ) throws RemotingException, InterruptedException {
    this.remotingClient.invokeAsync(addr, request, timeoutMillis, new BaseInvokeCallback(this) {
      @Override
      public void onComplete(ResponseFuture responseFuture) {
        RemotingCommand response = responseFuture.getResponseCommand();
        if (response != null) {
          try {
            PullFileResult pullResult = processPullFileResponse(response);
            assert pullResult != null;
            pullCallback.onSuccess(pullResult);
          } catch (Exception e) {
            pullCallback.onException(e);
          }
        } else {
          if (!responseFuture.isSendRequestOK()) {
            pullCallback.onException(new TLQClientException(
                    "send request failed to " + addr + ". Request: " + request, responseFuture.getCause()));
          } else if (responseFuture.isTimeout()) {
            pullCallback.onException(new TLQClientException("wait response from " + addr + " timeout :" + responseFuture.getTimeoutMillis() + "ms" + ". Request: " + request,
                    responseFuture.getCause()));
          } else {
            pullCallback.onException(new TLQClientException("unknown reason. addr: " + addr + ", timeoutMillis: " + timeoutMillis + ". Request: " + request,
                    responseFuture.getCause()));
          }
        }
      }
    });
  }

  private PullResult processPullResponse(
      final RemotingCommand response, final RemotingCommand request
  ) throws TLQBrokerException {
    if (response == null) {
      throw new TLQBrokerException(0,
          "The response of the pull buff message is empty");
    }
    // Success starts as NO_NEW_MSG and becomes FOUND only when the body lists messages.
    if (ResponseCode.SUCCESS.getStateCode() == response.getStatusCode()) {
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      ClientBroker.CbConsumerPullMsgResp pullMsgResp = (ClientBroker.CbConsumerPullMsgResp) response.getMessage();
      if (pullMsgResp == null) {
        throw new TLQBrokerException(0,
            "The body of the response to the pull buff message is empty");
      }
      // parse the message-info when the messages are found.
      log.info("requestId;{},msg size:{}", request.getOpaque(), pullMsgResp.getMessagesList().size());

      // FOUND sets the status and topic, then parseMessageInfo fills the list and the max batch
      // offset.
      if (pullMsgResp.getMessagesList().size() > 0) {
        pullResult.setPullStatus(PullStatus.FOUND);
        pullResult.setStatueCode(response.getStatusCode());
        pullResult.setTopic(request.getTopic());
        String brokerName = request.getBrokerName();
        parseMessageInfo(pullMsgResp.getMessagesList(), pullResult, clientConfig.getAttr2map(), brokerName ,request.getRequestInfo());
      }
      // Request id and min and max offsets are set even when no message came back.
      pullResult.setRequestId(request.getOpaque());
      pullResult.setMinConsumeOffset(new MessageOffset(pullMsgResp.getTopicMinOffset().getConsumequeueOffset(),
              pullMsgResp.getTopicMinOffset().getRaftEntryIndex()));
      pullResult.setMaxConsumeOffset(new MessageOffset(pullMsgResp.getTopicMaxOffset().getConsumequeueOffset(),
              pullMsgResp.getTopicMaxOffset().getRaftEntryIndex()));
      pullResult.setMinConsumeQueueOffset(pullMsgResp.getTopicMinOffset().getConsumequeueOffset());
      pullResult.setMaxConsumeQueueOffset(pullMsgResp.getTopicMaxOffset().getConsumequeueOffset());
      // Reads the max batch offset that parseMessageInfo set. Without messages, it relies on the
      // value PullResult starts with.
      pullResult.setConsumeHistoryOffset(pullResult.getMaxBatchConsumeOffset().getConsumequeueOffset());
      return pullResult;
    } else if ((ResponseCode.CB_INVALID_PARAMETER.getStateCode() == response.getStatusCode()) || ((2025 == response.getCommandType()))) {
      // Illegal request parameter or command type 2025: no new message
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      // An invalid parameter, or a reply with command type 2025, maps to no new message.
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      return pullResult;
    } else if (CommonHeader.StatusCode.CB_MESSAGE_NOT_FOUND.getNumber() == response.getStatusCode()) {
      // Not found maps to no new message, with its status kept.
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      return pullResult;
    } else if ((CommonHeader.StatusCode.CB_PUSH_MSG_RSP_NO_MSG.getNumber() == response.getStatusCode())
            || (CommonHeader.StatusCode.CB_PUSH_MSG_RSP_HAS_MSG.getNumber() == response.getStatusCode())
            || (CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber() == response.getStatusCode())
            || (450 == response.getStatusCode())) {
      // Push-style statuses, a missing topic and status 450 all map to no new message.
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      return pullResult;
    } else if ((CommonHeader.StatusCode.CB_MSG_OFFSET_OVERFLOW.getNumber() == response.getStatusCode())
            || (CommonHeader.StatusCode.CB_MSG_REACHED_TOPIC_END.getNumber() == response.getStatusCode())) {
      // Offset overflow and topic end also map to no new message, and the kept status tells them
      // apart.
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      return pullResult;
    } else if (CommonHeader.StatusCode.CB_MSG_DELETE.getNumber() == response.getStatusCode()) {
      // Deleted: reports the topic's min and max offsets from the body, which is read without a
      // null check.
      ClientBroker.CbConsumerPullMsgResp pullMsgResp = (ClientBroker.CbConsumerPullMsgResp) response.getMessage();
      PullStatus pullStatus = PullStatus.MSG_DELETED;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      pullResult.setMinConsumeOffset(new MessageOffset(pullMsgResp.getTopicMinOffset().getConsumequeueOffset(),
              pullMsgResp.getTopicMinOffset().getRaftEntryIndex()));
      pullResult.setMaxConsumeOffset(new MessageOffset(pullMsgResp.getTopicMaxOffset().getConsumequeueOffset(),
              pullMsgResp.getTopicMaxOffset().getRaftEntryIndex()));
      return pullResult;
    } else if (CommonHeader.StatusCode.CB_MSG_WAITACK.getNumber() == response.getStatusCode()) {
      // Wait-ack is logged as a warning and treated as no new message.
      log.warn("[{}]:[{}]",
              response.getStatusCode(),
              ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode())
      );
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      return pullResult;
    } else {
      // Every other status throws, with the server remark, or with the mapped text when the remark
      // is null.
      log.error("Pull requestId:{},Response:{} ==>{}", request.getOpaque(), response.getStatusCode(),
              response.getRemark() == null ? ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()) : response.getRemark());
      throw new TLQBrokerException(response.getStatusCode(),
              response.getRemark() == null ? ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()) : response.getRemark());
    }
  }



  /**
   * A shape test only: trimmed text that starts and ends with braces or brackets. So {a} is true
   * though it is not valid JSON, and null or blank gives false.
   */
  public static boolean getJSONType(String str) {
    boolean result = false;
    if (!UtilAll.isBlank(str)) {
      str = str.trim();
      if (str.startsWith("{") && str.endsWith("}")) {
        result = true;
      } else if (str.startsWith("[") && str.endsWith("]")) {
        result = true;
      }
    }
    return result;
  }


  private void parseMessageInfo(final List<ClientBroker.ConsumerMessageBuffer> bufferList,
                                PullResult pullResult,
                                boolean attrJson2map,
                                String brokerName,
                                RequestInfo requestInfo) {

    List<MessageExt> messageExtList = new ArrayList<>();

    // Both start at 0, so a batch whose offsets are all negative leaves 0.
    long maxOffset = 0;
    long maxRaftEntryIndex = 0;

    // The group_topic_broker_ prefix is built once, and setLength rewinds to it for each message.
    StringBuffer sb = new StringBuffer(requestInfo.getGroup() + "_" + pullResult.getTopic() + "_" + brokerName + "_");

    int length = sb.length();

    List<MessageOffset> notFilterOffset = new ArrayList<>();

    for (ClientBroker.ConsumerMessageBuffer messageBuffer : bufferList) {
      MessageExt messageExt = new MessageExt();

      MessageOffset messageOffset = new MessageOffset(messageBuffer.getOffset().getConsumequeueOffset(), messageBuffer.getOffset().getRaftEntryIndex());
      // 构建 msgId 信息
      sb.setLength(length);
      // The prefix followed by the offset's string form.
      messageExt.setMsgidOffset(sb.append(messageOffset).toString());

      // 设置 offset 信息
      messageExt.setOffset(messageOffset);

      // 设置 consumequeue offset
      messageExt.setCommitLogOffset(messageBuffer.getOffset().getConsumequeueOffset());

      // 设置 offsetMsgId
      if (null != messageBuffer.getOffsetMsgid()) {
        // Offset id as term@index@offset in lower-case hex, the same format as in the send paths.
        String offsetMsgId = Long.toHexString(messageBuffer.getOffsetMsgid().getRaftTerm()) + "@"
            + Long.toHexString(messageBuffer.getOffsetMsgid().getRaftEntryIndex()) + "@"
            + Integer.toHexString(messageBuffer.getOffsetMsgid().getEntryMsgOffset());
        messageExt.setOffsetMsgId(offsetMsgId);
      }

      // The >= means that on equal queue offsets the later message's raft index wins. It runs
      // before either filter, so skipped messages still count toward the max.
      if (messageOffset.getConsumequeueOffset() >= maxOffset) {
        maxOffset = messageOffset.getConsumequeueOffset();
        maxRaftEntryIndex = messageOffset.getRaftEntryIndex();
      }

      // Delay level, id, reconsume count and system properties are copied before the tag check.
      if (messageBuffer.getMessage().getSystemAttr() != null) {
        // 设置 delayTimeLevel
        messageExt.setDelayTimeLevel((int) messageBuffer.getMessage().getSystemAttr().getDelayLevel());
        // 设置 msgId
        messageExt.setMsgId(messageBuffer.getMessage().getSystemAttr().getMessageId().toStringUtf8());
        // 设置reconsumeTimes
        messageExt.setReconsumeTimes(messageBuffer.getMessage().getSystemAttr().getReconsumTimes());

        SystemProperties systemProperties = messageExt.getSystemProperties();
        systemProperties.setTag(messageBuffer.getMessage().getSystemAttr().getTag().toStringUtf8());
        systemProperties.setSourceDomain(messageBuffer.getMessage().getSystemAttr().getSourceDomain().toStringUtf8());
        systemProperties.setSourceTopic(messageBuffer.getMessage().getSystemAttr().getSourceTopic().toStringUtf8());
        systemProperties.setSendTime(messageBuffer.getMessage().getSystemAttr().getSendTime());
        systemProperties.setDeliverTime(messageBuffer.getMessage().getSystemAttr().getDeliveryTime());

        // 再次tag过滤，防止该消息无tag而造成过滤遗漏
        String tag = messageBuffer.getMessage().getSystemAttr().getTag().toStringUtf8();

        // A tag filter skips messages whose tag matches no rule. Their offsets are kept for an ack
        // instead of being delivered.
        if (CollectionUtils.isNotEmpty(requestInfo.getTagFilter())
                && !matchFilterTag(requestInfo.getTagFilter(), tag)) {
          notFilterOffset.add(messageOffset);
          continue;
        }

        systemProperties.setTag(messageBuffer.getMessage().getSystemAttr().getTag().toStringUtf8());
        messageExt.setSystemProperties(systemProperties);
      }

      // 设置 body
      messageExt.setBody(messageBuffer.getMessage().getData().toByteArray());

      // 设置 userProperties
      if (messageBuffer.getMessage().getUserAttr() != null) {
        String userAttr = messageBuffer.getMessage().getUserAttr().toStringUtf8();

        // JSON-looking user attributes become a map when attr2map is on, and a parse failure
        // leaves an empty map and is logged. Otherwise the raw string is kept.
        if (TLQClientAPIImpl.getJSONType(userAttr) && attrJson2map) {
          Map<String, Object> properties;

          try {
            properties = RemotingSerializable.fromJson(userAttr, Map.class);
            messageExt.setAttr(properties);
          } catch (Exception e) {
            messageExt.setAttr(new HashMap<>());
            log.error("json=[" + messageBuffer.getMessage().getUserAttr().toStringUtf8() + "]", e);
            log.error("parse messageId {} properties error,cause:{}", messageExt.getMsgId(), e.getMessage());
          }
        } else {
          messageExt.setUserAttr(messageBuffer.getMessage().getUserAttr().toStringUtf8());
        }

      }

      // SQL subscription: the broker does not know the expression, so it is evaluated here on the
      // user properties; a message that does not match is skipped like one of another tag.
      if (requestInfo.getSqlFilter() != null && !requestInfo.getSqlFilter().matches(messageExt)) {
        // An SQL mismatch joins the same ack list as a tag mismatch.
        notFilterOffset.add(messageOffset);
        continue;
      }

      messageExtList.add(messageExt);
    }

    // The max offset covers filtered-out messages too, since it is updated before the filters run.
    pullResult.setMaxBatchConsumeOffset(new MessageOffset(maxOffset, maxRaftEntryIndex));
    pullResult.setMsgFoundList(messageExtList);
    // 非预期tag消息根据偏移量提交ack (also the messages that do not match the SQL expression)
    if (!notFilterOffset.isEmpty()) {
      try {
        // Skipped offsets are acked in one oneway request to the pull address, using the connect
        // timeout. Failures are only logged.
        submitConsumerAck(
                requestInfo.getAddr(),
                pullResult.buildAck(notFilterOffset, requestInfo),
                null,
                clientConfig.getConnectTimeoutMills());
      } catch (RemotingException | TLQBrokerException | InterruptedException | TLQClientException e) {
        log.error("Failed msg ack of the messages skipped by the tag or sql filter", e);
      }
    }
  }

  private static boolean matchFilterTag(List<String> tagFilter, String tag) {
    // A blank tag never matches.
    if (UtilAll.isBlank(tag)) {
      return false;
    }

    return tagFilter.stream().anyMatch(tagRule -> {
      try {
        // A rule that Validators treats as a regex passes when matcherTopic returns the tag. Any
        // other rule must equal the tag exactly. A rule check that throws counts as no match.
        return Validators.checkTopicIsRegex(tagRule) ?
                CollectionUtils.isNotEmpty(UtilAll.matcherTopic(tagRule, Collections.singletonList(tag))) :
                tagRule.equals(tag);
      } catch (TLQClientException e) {
        log.error("matchFilterTag error", e);
        return false;
      }
    });
  }


  private DownloadResponse processDownloadFileResponse(
      final RemotingCommand response)
      throws TLQBrokerException, RemotingCommandException {

    // A null reply throws with code 0.
    if (response == null) {
      throw new TLQBrokerException(0,
          "Download file message response is empty");
    }

    // 暂不支持文件下载，按响应码抛出异常
    throw new TLQBrokerException(response.getStatusCode(),
        ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
  }


  private PullFileResult processPullFileResponse(
          final RemotingCommand response)
          throws TLQBrokerException, RemotingCommandException {
    // 暂不支持文件拉取，按响应码抛出异常
    throw new TLQBrokerException(response.getStatusCode(),
            ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
  }

  private PullResult pullMessageSync(
      final String addr,
      final RemotingCommand request,
      final long timeoutMillis
  ) throws RemotingException, InterruptedException, TLQBrokerException {
    // Start time of this attempt, which the retry below measures against.
    final long beginStartTime = System.currentTimeMillis();
    RemotingCommand response = null;

    try {
      response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
    } catch (InterruptedException | RemotingConnectException | RemotingSendRequestException | RemotingTimeoutException e) {
      throw e;
    }

    log.debug(
        "pullMessage Sync RequestId:[{}]，Broker:[{}]，Topic:[{}]，Group:[{}]，-----> [{}][{}] ",
        request.getOpaque(),addr, request.getTopic(), request.getRequestInfo().getGroup(),
        response.getStatusCode(), response.getRemark());

    //根据response的响应码解码body中的消息并返回
    PullResult pullResult = processPullResponse(response, request);

    // SUCCESS并且无消息返回，短轮询
    if ((ResponseCode.SUCCESS.getStateCode() == response.getStatusCode())) {
      // Success with no messages polls again. Example: timeout 3000 and this attempt cost 1000, so
      // the remaining 2000 exceeds 1000 and it retries with 2000. If that attempt then costs 1200,
      // the remaining 800 is smaller and the result is NO_NEW_MSG.
      if (pullResult.getMsgFoundList().isEmpty()) {
        final long costTime = System.currentTimeMillis() - beginStartTime;
        //剩余时间大于已耗时间时，重试拉取消息
        final long remainingTime = timeoutMillis - costTime;
        if(remainingTime > costTime){
          // retry is called on the same command before it is sent again.
          request.retry();
          return pullMessageSync(addr, request, remainingTime);
        }else{
          // 构建无消息结果
          pullResult = new PullResult(PullStatus.NO_NEW_MSG);
        }
      }
    }

    return pullResult;
  }


  private PullFileResult pullFileMessageSync(
          final String addr,
          final RemotingCommand request,
          final long timeoutMillis
  ) throws RemotingException, InterruptedException, TLQBrokerException {

    // A null reply throws code 0 before anything is logged.
    RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);

    if (response == null) {
      throw new TLQBrokerException(0,
              "The pull file message response is empty");
    }

    log.info("RequestId:[{}]，Broker:[{}]-----> [{}] ", request.getOpaque(),
            addr,response.getRemark());

    return this.processPullFileResponse(response);
  }


    /**
     * 获取更新的主题列表 已废弃
     * @param infoList 主题区域信息列表
     * @param addr 请求地址
     * @return List<CNTopicZoneInfo>
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     * @throws TLQBrokerException
     */
    @Deprecated
    public List<CNTopicZoneInfo> getUpdateTopicForNameServer(List<CNTopicZoneInfo> infoList,String addr,String clientId, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {
        List<CNTopicZoneInfo> result=new ArrayList<CNTopicZoneInfo>();
        BuildMessage buildMessage =new BuildMessage();
        buildMessage.setCommandType(7);
        buildMessage.setClientId(clientId);
        TopicUpdateRequest commonMessage= MessageUtils.bulidTopicUpdateRequest(buildMessage,infoList);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        remotingClient.invokeSync(addr, request, timeoutMillis);

        return result;
    }

    /**
     * 获取存在的主题列表 已废弃
     * @param dataInfoList
     * @param addr
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     * @throws TLQBrokerException
     */
    @Deprecated
    public List<CNTopicZoneInfo> getTopicListOfServer(List<CNTopicZoneDataInfo> dataInfoList, String addr,String clientId, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {
        List<CNTopicZoneInfo> infoList=new ArrayList<CNTopicZoneInfo>();

        BuildMessage buildMessage =new BuildMessage();
        buildMessage.setCommandType(6);
        buildMessage.setClientId(clientId);
        TopicExistRequest commonMessage= MessageUtils.bulidTopicPullRequest(buildMessage,dataInfoList);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        remotingClient.invokeSync(addr, request, timeoutMillis);

        return infoList;
    }

    /**
     * 注册请求
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @param identifier
     * @param registerType
     * @return
     */
    public RegisterResult registerRequestForManager(String addr, String clientId, long timeoutMillis, long identifier, ClientRegisterType registerType) throws RemotingException, InterruptedException, TLQBrokerException {
        // REPLY_CLUSTER uses 12 and every other type 8. A null register type throws
        // NullPointerException.
        return registerOrUnRegisterRequest(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 12 : 8, identifier, registerType, null);
    }

    /**
     * 取消注册请求
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @param identifier
     * @param registerType
     * @return
     */
    public RegisterResult unregisterRequestForManager(String addr, String clientId, long timeoutMillis, long identifier, ClientRegisterType registerType) throws RemotingException, InterruptedException, TLQBrokerException {
        // REPLY_CLUSTER uses 15 and every other type 11.
        return registerOrUnRegisterRequest(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 15 : 11, identifier, registerType, null);
    }

    /**
     * 分发请求回应集群，注册及注销使用此方法 已废弃
     * @param addr
     * @param clientId
     * @param timeoutMillis
     * @param commandType
     * @param identifier
     * @param registerType
     * @param srvName        service name
     * @return
     */
    @Deprecated
    private RegisterResult registerOrUnRegisterRequest(String addr,String clientId, long timeoutMillis, int commandType,long identifier,ClientRegisterType registerType, String srvName) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQBrokerException {
        BuildMessage buildMessage =new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        // As in registerOrUnRegisterClient, the local address of the channel goes into the message
        // when a channel is returned.
        Channel channel = getAndCreateConnection(addr);
        if(channel!=null){
            InetSocketAddress insocket = (InetSocketAddress)channel.localAddress();
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage,srvName);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        // Success returns an empty RegisterResult, and any other status throws with the broker
        // remark.
        if (ResponseCode.SUCCESS.getStateCode() ==response.getStatusCode()){
            RegisterResult registerResult=new RegisterResult();
            switch (commandType){
                default:
                    break;
            }
            return registerResult;
        }else {
            throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }
    }

    /**
     * 获取用于请求的服务列表 已废弃
     * @param svcname
     * @param addr
     * @param timeoutMillis
     * @return
     * @throws TLQBrokerException
     */
    @Deprecated
    public Set<BrokerInfo> getRequestBrokerInfoFromNameServer(String svcname,String clientId, String addr, String domain, ClientRegisterType registerType, long timeoutMillis) throws TLQBrokerException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        Set<BrokerInfo> infoList=new HashSet<BrokerInfo>();
        BuildMessage buildMessage =new BuildMessage();
        int commandType = getCommandTypeOfRegisterType(registerType);
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(clientId);
        buildMessage.setDomain(domain);
        CommonMessage commonMessage= MessageUtils.bulidRequestReplyMessage(buildMessage,svcname);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        remotingClient.invokeSync(addr, request, timeoutMillis);

        return infoList;
    }

    /**
     * REQUEST_CLUSTER gives 9, and REPLY_CLUSTER and every other value give 13.
     */
    private int getCommandTypeOfRegisterType(ClientRegisterType registerType) {
        switch (registerType){
            case REPLY_CLUSTER:
                return 13;
            case REQUEST_CLUSTER:
                return 9;
            default:
                return 13;
        }
    }


    public CompletableFuture<List<TopicPartition>> partitionsFor(String addr, String domain, String clientId, Collection<String> topics, int timeOutMs) {
        FetchTopicPartitionRequest fetchTopicPartitionRequest = new FetchTopicPartitionRequest();
        // The assert checks the request's default command type, and only when assertions are on.
        assert fetchTopicPartitionRequest.getCommandType() == 6012;
        fetchTopicPartitionRequest.setTopics(topics);
        fetchTopicPartitionRequest.setDomain(domain);
        fetchTopicPartitionRequest.setClientId(clientId);
        MessageEncoderUtils.MessageEncoderToRemotingCommand(fetchTopicPartitionRequest);

        // 请求未发送，返回的 future 不会完成
        return new CompletableFuture<>();
    }

    @Deprecated
    public CompletableFuture<Map<TopicPartition, Long>> fetchBeginOrEndOffsetAsync(String addr, Collection<String> topics, String domain, String clientId, int timeOutMs, boolean isBegin) {
        // -1 表示开始偏移量，-2 表示结束偏移量
        CommonMessage commonMessage = MessageUtils.buildOffsetFetchMessage(topics, domain, Integer.valueOf(isBegin ? -1 : -2), clientId);
        // The configured account is set on the message before encoding, and no versionControl runs
        // for offset fetches.
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        CompletableFuture<Map<TopicPartition, Long>> future = new CompletableFuture<>();
        try {
            // Each failure kind from the handler completes the future exceptionally.
            remotingClient.invokeAsync(addr, request, timeOutMs, responseFuture -> {
                try {
                    Map<TopicPartition, OffsetAndTimestamp> topicPartitionOffset = handlerTimestampOffsetResponse(responseFuture, addr);
                    // 获取开始或者结束的消息偏移量; null while the response is not parsed
                    future.complete(topicPartitionOffset == null ? null : topicPartitionOffset.entrySet().stream().collect(
                            Collectors.toMap(
                                    Map.Entry::getKey, r->r.getValue().getOffset()
                            )
                    ));
                }
                catch (RequestTimeoutException | TLQClientException | TLQBrokerException e1) {
                    future.completeExceptionally(e1);
                }
            });
        }
        catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            // Send-time errors complete the same future, so callers only need to watch the future.
            future.completeExceptionally(e);
        }

        return future;
    }

    @Deprecated
    public CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> fetchTimestampOffsetAsync(String addr, Map<String, Integer> topicToTimestamp, String domain, String clientId, int timeOutMs) {
        // Packs the map of topic to timestamp, the domain and the client id.
        CommonMessage commonMessage = MessageUtils.buildOffsetFetchMessage(topicToTimestamp, domain, clientId);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> future = new CompletableFuture<>();
        try {
            remotingClient.invokeAsync(addr, request, timeOutMs, responseFuture -> {
                try {
                    Map<TopicPartition, OffsetAndTimestamp> topicPartitionOffset = handlerTimestampOffsetResponse(responseFuture, addr);
                    future.complete(topicPartitionOffset);
                }
                catch (RequestTimeoutException | TLQClientException | TLQBrokerException e1) {
                    future.completeExceptionally(e1);
                }
            });
        }
        catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    // 超时、发送失败和错误状态抛出异常；响应未解析，成功时始终返回 null
    private Map<TopicPartition, OffsetAndTimestamp> handlerTimestampOffsetResponse(ResponseFuture responseFuture, String addr) throws RequestTimeoutException, TLQClientException, TLQBrokerException {
        pretreatmentHandlerResponseFuture(responseFuture, addr);
        return null;
    }

    /**
     * 仅构建请求，不发送；返回的 future 不会完成
     * @param commitOffsetRequest
     * @param addr
     * @param timeOutMs
     * @return
     */
    @Deprecated
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> commitOffsetAsync(CommitOffsetRequest commitOffsetRequest, String addr, int timeOutMs) {
        commitOffsetRequest.setCommandType(1023);
        commitOffsetRequest.setUsername(clientConfig.getUsername());
        commitOffsetRequest.setPassword(clientConfig.getPassword());
        MessageEncoderUtils.MessageEncoderToRemotingCommand(commitOffsetRequest);

        return new CompletableFuture<>();
    }

    private RemotingCommand pretreatmentHandlerResponseFuture(ResponseFuture responseFuture, String addr) throws TLQClientException, TLQBrokerException, RequestTimeoutException {
        // Checked in order: timeout, send failure (11009), missing reply (11010), then status. A
        // timed-out request is reported as a timeout even if the send also failed.
        if (responseFuture.isTimeout()) {
            throw new RequestTimeoutException("TimestampOffsetRequest timeout at broker:" + addr, null);
        }
        if (!responseFuture.isSendRequestOK())  {
            throw new TLQClientException(11009, "TimestampOffsetRequest send fail at broker :" + addr);
        }
        RemotingCommand responseCommand = responseFuture.getResponseCommand();
        if (responseCommand == null) {
            throw new TLQClientException(11010, "TimestampOffsetRequest response miss ");
        }
        if (responseCommand.getStatusCode() != ResponseCode.SUCCESS.getStateCode()) {
            // A non-success status becomes a broker exception built from its code.
            throw TLQBrokerException.FromTypeAndCode(responseCommand.getStatusCode(), ResponseCodeType.BROKER);
        }

        return responseCommand;
    }

    @Deprecated
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> fetchCommittedOffset(FetchCommittedOffsetRequest offsetRequest, String addr, int timeOutMs) {
        // Command 1024 with the configured account.
        offsetRequest.setCommandType(1024);
        offsetRequest.setUsername(clientConfig.getUsername());
        offsetRequest.setPassword(clientConfig.getPassword());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(offsetRequest);
        try {
            CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
            remotingClient.invokeAsync(addr, request, timeOutMs, responseFuture -> {
                try {
                    pretreatmentHandlerResponseFuture(responseFuture, addr);
                    // The response is not parsed, so a success completes with null, as in
                    // fetchTimestampOffsetAsync.
                    future.complete(null);
                } catch (TLQClientException | TLQBrokerException | RequestTimeoutException e1) {
                    future.completeExceptionally(e1);
                }
            });
            return future;
        } catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            // Send-time errors return a future that has already failed.
            CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
    }



    public int getInFlightAsyncRequestsNum() {
        return remotingClient.getInFlightAsyncRequestsNum();
    }

    public int getMaxInFlightAsyncRequestsNum() {
        return remotingClient.getMaxInFlightAsyncRequestsNum();
    }

    public int getInFlightRequestsNum() {
        return remotingClient.getInFlightRequestsNum();
    }

    public RemotingCommand getConsumerIdListByGroup(String addr, String consumerGroup, long timeoutMillis)
            throws InterruptedException, RemotingException, TLQClientException, TLQBrokerException {
        BuildMessage buildMessage=new BuildMessage();
        // Command 2032 with the group. The raw reply is returned without a status check.
        buildMessage.setCommandType(2032);
        buildMessage.setGroupname(consumerGroup);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        versionController.versionControl(commonMessage, addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        return this.remotingClient.invokeSync(addr, request, timeoutMillis);
    }

    public void consumerSendMessageBack(String brokerAddr,Message newMsg,String consumerGroup, int delayLevel, int timeoutMillis)
            throws TLQBrokerException, RemotingException, InterruptedException, TLQClientException {
        // The delay level is set on the caller's message before building.
        newMsg.setDelayTimeLevel(delayLevel);
        BuildMessage buildMessage = getBuildMessage(newMsg, consumerGroup);
        MessageRequest commonMessage=MessageUtils.buildSendMessage(newMsg,buildMessage, CommunicationMode.SYNC);
        versionController.versionControl(commonMessage, brokerAddr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        // Sent through sendMessageSync, which throws on a failure status; the SendResult is not
        // returned.
        sendMessageSync(brokerAddr,newMsg,timeoutMillis,request);

    }

    private BuildMessage getBuildMessage(Message newMsg, String consumerGroup) {
        BuildMessage buildMessage =new BuildMessage();
        // Client id comes from the config and domain from the message's source domain. No command
        // type is set on this BuildMessage.
        buildMessage.setClientId(clientConfig.getClientId());
        buildMessage.setGroupname(consumerGroup);
        buildMessage.setDomain(newMsg.getSystemProperties().getSourceDomain());
        buildMessage.setDeadLetterTopic(clientConfig.getDeadLetterTopic());
        buildMessage.setMaxReconsumeTimes(clientConfig.getMaxReconsumeTimes());
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        return buildMessage;
    }

    public void execRpcHooksAfterRequest(ResponseFuture responseFuture) throws RemotingSendRequestException {
        // Only the Netty client runs the after hooks, so with UDP this does nothing. The remote
        // address comes from the future's channel, and the request argument is null.
        if(this.remotingClient instanceof NettyRemotingClient) {
            NettyRemotingClient remotingClient = (NettyRemotingClient)this.remotingClient;
            RemotingCommand response = responseFuture.getResponseCommand();
            remotingClient.doAfterRpcHooks(RemotingHelper.parseChannelRemoteAddr(responseFuture.getProcessChannel()), null, response);
        }
    }
}
