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
import com.pelbevia.commons.collections.CollectionUtils;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.netty.channel.Channel;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class TLQClientAPIImpl {
    private static final  Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;//用于底层的操作

    private final ClientConfig clientConfig;

    private final VersionController versionController;
    /**
     * A concurrent map shared with the ACL hook, which can be updated from other threads. It
     * starts with capacity 128.
     */
    private final ConcurrentHashMap<AclAuthkey, AclAuthItem> aclFaultItem= new ConcurrentHashMap<>(128);

    /**
     * 长链接消费模式控制
     */
    protected long consumerAckControlTimes = 0;

    public TLQClientAPIImpl(final NettyClientConfig nettyClientConfig,
                            final ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        // The protocol type from clientConfig is copied into nettyClientConfig first, because the
        // transport choice below reads it back from there.
        nettyClientConfig.setProtocolType(this.clientConfig.getProtocolType());
        // UDP gets its own client, and every other protocol type uses the Netty client.
        if (nettyClientConfig.getProtocolType() == ProtocolType.UDP) {
            this.remotingClient = new UdpRemotingClient(nettyClientConfig);
        } else {
            this.remotingClient = new NettyRemotingClient(nettyClientConfig);
        }

        this.versionController = new VersionController();
        registerVersionProcessor(versionController);
        // 开启鉴权开关
        if (clientConfig.accountExist() && clientConfig.getAuthorityIntercept()) {
            this.remotingClient.registerRPCHook(new AclClientRPCHook(clientConfig, this.aclFaultItem));
        }
    }

    /**
     * 为指定的请求码注册客户端版本控制处理器
     */
    protected void registerVersionProcessor(VersionController versionController) {
        ClientVersionProcessor clientVersionProcessor=new ClientVersionProcessor();
        versionController.registerProcessor(2110, clientVersionProcessor);
        versionController.registerProcessor(2116, clientVersionProcessor);
        versionController.registerProcessor(2004, clientVersionProcessor);
    }

    public void registerProcessor(int requestCode, NettyRequestProcessor processor) {
        this.remotingClient.registerProcessor(requestCode, processor);
    }

    public ConcurrentHashMap<AclAuthkey, AclAuthItem> getAclFailItem() {
        return aclFaultItem;
    }
    public RemotingClient getRemotingClient() {
        return remotingClient;
    }

    public void start() {
        this.remotingClient.start();
    }

    public void shutdown() {
        this.remotingClient.shutdown();
    }

    public void shutdown(long awaitTime) {
        this.remotingClient.shutdown(awaitTime);
    }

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

        // Manager registration passes command type 0, and unregistration passes 2002. Only
        // registerType separates them from the working-client variants.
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
        // Working clients use 1001 to register and 1002 to unregister, with no registerType.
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
        final CommonMessage commonMessage = MessageUtils.registerAndUnRegisterConsumer(clientId,groupName,topic,consumerId,domain,type,subscribeType,1005,identifier);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
       // This throws on every status, including success, so the method never returns true. Callers
       // have to read the result from the exception's status code.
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
       final CommonMessage commonMessage = MessageUtils.registerAndUnRegisterServer(clientId,consumerId,svcname,1017,identifier);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        // Always throws, carrying the response status and the broker remark for it.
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

        final CommonMessage commonMessage = new CommonMessage();
        // Command type 2002 with putGet 1 marks a consumer group. unRegisterProducer sends the
        // same command with putGet 0.
        commonMessage.setCommandType(2002);
        commonMessage.setClientId(clientId);
        commonMessage.setGroupName(consumerGroup);
        commonMessage.setPutGet(1);
        commonMessage.setUsername(username);
        commonMessage.setPassword(password);
        // versionControl is applied for addr before encoding.
        versionController.versionControl(commonMessage,addr);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        // The status is only logged, so a failed unregister does not throw.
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

        final CommonMessage commonMessage = new CommonMessage();
        commonMessage.setCommandType(2002);
        commonMessage.setClientId(clientId);
        commonMessage.setGroupName(producerGroup);
        commonMessage.setPutGet(0);
        commonMessage.setUsername(username);
        commonMessage.setPassword(password);
        versionController.versionControl(commonMessage,addr);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        // The status is only logged, so a failed unregister does not throw.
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

        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClientId(clientId);
        buildMessage.setCommandType(commandType);
        buildMessage.setIdentifier(identifier);
        buildMessage.setRegisterType(registerType);
        buildMessage.setUsername(username);
        buildMessage.setPassword(password);
        // The connection is fetched or created before the message is built, so that the local
        // address and port of that channel can be sent. If no channel comes back, the message goes
        // out without them.
        final Channel channel = getAndCreateConnection(addr);
        if(channel!=null) {
            InetSocketAddress insocket = (InetSocketAddress) channel.localAddress();
            // The local host address is converted to an int by IpUtils.IpToInt.
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }
        final CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        // Only the success status returns a result, and that RegisterResult carries no fields.
        // Every other status is thrown as a TLQBrokerException.
        if (CommonHeader.StatusCode.SUCCESS.getNumber() == response.getStatusCode()) {
                RegisterResult registerResult = new RegisterResult();
                return registerResult;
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
        final CommonMessage commonMessage = MessageUtils.registerAndUnRegisterRequest(clientId,producerId,1016,identifier);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        throw new TLQBrokerException(response.getStatusCode(),
                ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,
                        response.getStatusCode()));
    }

    @Deprecated
    public ServiceBrokerInfo sendRequetstHearbeatForManager(String addr, String clientId, ClientRegisterType registerType, long timeoutMillis) throws InterruptedException, RemotingException {
        // The reply cluster uses command 14, and every other register type uses 10. A null
        // registerType would throw a NullPointerException here.
        return sendRequestHearbeatToManager(addr, clientId, timeoutMillis, registerType.equals(ClientRegisterType.REPLY_CLUSTER) ? 14 : 10);
    }

    // 请求应答集群与普通集群的心跳放在这里一起处理
    @Deprecated
    private ServiceBrokerInfo sendRequestHearbeatToManager(final String addr, final String clientId, final long timeoutMillis,
                                                           int commandType) throws InterruptedException,
            RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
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
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(cmdtype);
        buildMessage.setClientId(clientId);
        return getRequestReplyBrokInfo(addr, timeoutMillis, buildMessage);
    }

    @Deprecated
    private ServiceBrokerInfo getRequestReplyBrokInfo(String addr, long timeoutMillis, BuildMessage buildMessage) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        final CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage, null);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        // The response is not read. The returned ServiceBrokerInfo is always a new, empty object.
        assert response != null;
        ServiceBrokerInfo serviceBrokerInfo = new ServiceBrokerInfo();
        commonMessage.getCommandType();
        return serviceBrokerInfo;
    }

    // 向 broker 发送工作心跳
    public boolean sendHearbeatForWorking(final String addr, final HeartbeatData heartbeatData, final long timeoutMillis)
            throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // The command type is fixed at 2000. The account from clientConfig is set before
        // versionControl runs, so the version step sees the final message.
        heartbeatData.setCommandType(2000);
        heartbeatData.setUsername(this.clientConfig.getUsername());
        heartbeatData.setPassword(this.clientConfig.getPassword());
        this.versionController.versionControl(heartbeatData,addr);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(heartbeatData);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        // Returns true only on the success status. Any other status is thrown as a
        // TLQBrokerException.
        assert response != null;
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

       final CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        // versionControl runs on the built message before encoding, so any change it makes to the
        // message is what gets sent.
        this.versionController.versionControl(commonMessage,addr);
        RemotingCommand remotingCommand = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        final RemotingCommand response = this.remotingClient.invokeSync(addr, remotingCommand, timeoutMillis);
        assert response != null;
        // Only command type 1 is parsed as a topic route response. Any other type returns
        // topicPublishInfo unchanged.
        switch (commonMessage.getCommandType()) {
            case 1:

                final ClientNamesvr.CnTopicRouteResp routeResp = (ClientNamesvr.CnTopicRouteResp) response.getMessage();
                // A null route message is not treated as an error here. Nothing is added and
                // topicPublishInfo is returned as it was.
                if (routeResp!=null) {
                    // The status is checked before the lists are read. Any non-success code is
                    // thrown as a TLQClientException carrying the namesvr's remark for that code.
                    if (ResponseCode.SUCCESS.getStateCode()!=response.getStatusCode()){
                        log.error("exception {}", "Error codes :" +response.getStatusCode()+"，Exception :"+ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));
                        throw new TLQClientException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR,response.getStatusCode()));
                    }
                    if (CollectionUtils.isEmpty(routeResp.getBrokerInfoList())) {
                        log.error("BrokerConfigInfo is null");
                        throw new TLQClientException("BrokerConfigInfo is null",null);
                    }
                    if (CollectionUtils.isEmpty(routeResp.getTopicRouteList())) {
                        log.error("TopicRouteInfo is null");
                        throw new TLQClientException("TopicRouteInfo is null",null);
                    }

                    // This collects every route entry, across all topic routes, whose broker index
                    // list is empty. The list is used both for the check below and for the topic
                    // names in the error message.
                    List<ClientNamesvr.TopicRouteInfo> emptyRouteInfoList = routeResp.getTopicRouteList().stream()
                            .flatMap(i -> i.getRouteInfoList().stream())
                            .filter(j -> CollectionUtils.isEmpty(j.getBrokerIndexList()))
                            .collect(Collectors.toList());
                    // Empty broker-index routes fail the lookup only when topic diffusion is off
                    // and the topic has neither the "%RETRY%_" nor the "%DLQ%_" prefix. For those
                    // exempt topics the empty routes are kept and simply add no broker below.
                    if (CollectionUtils.isNotEmpty(emptyRouteInfoList) && !clientConfig.getTopicDiffusion()
                            && !(buildMessage.getTopic().startsWith("%RETRY%_")) && !(buildMessage.getTopic().startsWith("%DLQ%_"))
                    ) {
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
                                    ClientNamesvr.BrokerConfigInfo brokerConfigInfo = routeResp.getBrokerInfoList().get(index);
                                    // A broker with a null entry or a blank IP after trimming is
                                    // skipped. This keeps entries with no usable address out of
                                    // topicPublishInfo.
                                    if (brokerConfigInfo != null && !(brokerConfigInfo.getIp().toStringUtf8().trim().isEmpty())
                                            && filterBrokerIndex(putGet, i.getBrokerIndexList(), index, brokerConfigInfo.getAutoCreateTopic())
                                    ) {
                                        TopicBrokerInfo topicBrokerInfo = new TopicBrokerInfo();
                                        topicBrokerInfo.setDomain(o.getDomain().toStringUtf8().trim());
                                        topicBrokerInfo.setTopicName(i.getTopic().toStringUtf8().trim());
                                        topicBrokerInfo.setIp(brokerConfigInfo.getIp().toStringUtf8().trim());
                                        // An address starting with "fe80" gets "%" and the
                                        // configured network card name appended. For example
                                        // "fe80::1" with card "eth0" becomes "fe80::1%eth0".
                                        if (topicBrokerInfo.getIp().startsWith("fe80")) {
                                            // 链路本地 ipv6 地址需附加网卡名
                                            topicBrokerInfo.setIp(topicBrokerInfo.getIp() + "%" + clientConfig.getNetWorkCard());
                                        }
                                        topicBrokerInfo.setPort(brokerConfigInfo.getPort());
                                        topicBrokerInfo.setAutoCreateTopic(brokerConfigInfo.getAutoCreateTopic());
                                        topicBrokerInfo.setState(brokerConfigInfo.getBrokerStatus());
                                        topicBrokerInfo.setCluster(brokerConfigInfo.getClusterName().toStringUtf8().trim());
                                        topicBrokerInfo.setBrokerName(brokerConfigInfo.getBrokerName().toStringUtf8().trim());
                                        // The response gives the size limit in units of 1024. A
                                        // value of 4 is stored as 4096.
                                        topicBrokerInfo.setMsgLimitSize(brokerConfigInfo.getMsgLimitSize() * 1024);
                                        topicPublishInfo.getTopicBrokerInfos().add(topicBrokerInfo);
                                        // Each added broker's protocol list is recorded under its
                                        // own address, so that later versionControl calls to that
                                        // broker use it.
                                        versionController.putHtpProtoTable(IpUtils.getAddr(topicBrokerInfo),
                                                Collections.unmodifiableList(brokerConfigInfo.getBrokerProtocolList()));
                                    }
                                }
                            })
                    );
                    // The namesvr's protocol list is recorded under addr only after a route
                    // response has been processed. It is skipped if the call threw earlier in this
                    // block.
                    versionController.putHtpProtoTable(addr, Collections.unmodifiableList(routeResp.getNamesvrProtocolList()));
                }
                break;
            default:
                break;
        }
        return topicPublishInfo;
    }



}
