package com.pelbevia.client.factory;

import com.pelbevia.client.admin.OffsetAndTimestamp;
import com.pelbevia.client.admin.TopicPartition;
import com.pelbevia.client.admin.common.FetchTopicPartitionRequest;
import com.pelbevia.client.common.CNTopicZoneDataInfo;
import com.pelbevia.client.common.CNTopicZoneInfo;
import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.common.RegisterResult;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.common.FetchCommittedOffsetRequest;
import com.pelbevia.client.consumer.common.TopicCommitOffset;
import com.pelbevia.client.exception.RequestTimeoutException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.message.CommitOffsetRequest;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageRequest;
import com.pelbevia.client.message.TopicExistRequest;
import com.pelbevia.client.message.TopicUpdateRequest;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.ResponseFuture;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.common.RemotingHelper;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.netty.NettyRemotingClient;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.client.request.common.BrokerInfo;
import com.pelbevia.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Builds protocol messages for the broker and the name server, encodes them into RemotingCommand
 * objects and sends them through the shared RemotingClient. The command type set on each message
 * selects the server operation, so the numeric values here must stay in step with the server side.
 */
public class TLQClientAPIImpl {
    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;
    private final VersionController versionController;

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
        // A REPLY_CLUSTER registration is sent as command type 12 and every other register type as
        // 8. The matching unregister codes are 15 and 11, so adding a register type means choosing
        // a code in both methods.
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
        // This mirrors registerRequestForManager: REPLY_CLUSTER uses 15 and every other type uses
        // 11.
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
        // The local end of the connection to addr is written into the message as the client's IP
        // and port. If no channel is returned, the IP and port are left at the BuildMessage
        // defaults and the request is still sent.
        Channel channel = getAndCreateConnection(addr);
        if(channel!=null){
            InetSocketAddress insocket = (InetSocketAddress)channel.localAddress();
            // The host address is packed into an int by IpUtils, so this expects a dotted address
            // string from the local socket.
            buildMessage.setIpaddr(IpUtils.IpToInt(insocket.getAddress().getHostAddress()));
            buildMessage.setPort(insocket.getPort());
        }
        CommonMessage commonMessage = MessageUtils.bulidRequestReplyMessage(buildMessage,srvName);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        // Only SUCCESS yields a result. Any other status becomes a TLQBrokerException whose remark
        // is looked up in the BROKER code table.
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
     * Maps a register type to its query command. REQUEST_CLUSTER gives 9, while REPLY_CLUSTER and
     * any other type both give 13.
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
        // This check runs only when assertions are enabled with -ea. Otherwise the command type
        // coming from the request object is not verified.
        assert fetchTopicPartitionRequest.getCommandType() == 6012;
        fetchTopicPartitionRequest.setTopics(topics);
        fetchTopicPartitionRequest.setDomain(domain);
        fetchTopicPartitionRequest.setClientId(clientId);
        MessageEncoderUtils.MessageEncoderToRemotingCommand(fetchTopicPartitionRequest);

        // 请求未发送，返回的 future 不会完成
        CompletableFuture<List<TopicPartition>> future = new CompletableFuture<>();

        return future;
    }

    @Deprecated
    public CompletableFuture<Map<TopicPartition, Long>> fetchBeginOrEndOffsetAsync(String addr, Collection<String> topics, String domain, String clientId, int timeOutMs, boolean isBegin) {
        // -1 表示开始偏移量，-2 表示结束偏移量
        CommonMessage commonMessage = MessageUtils.buildOffsetFetchMessage(topics, domain, Integer.valueOf(isBegin ? -1 : -2), clientId);
        // Credentials from ClientConfig are copied onto the message before encoding. Setting them
        // after MessageEncoderToRemotingCommand would leave them out of the request that is sent.
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        CompletableFuture<Map<TopicPartition, Long>> future = new CompletableFuture<>();
        try {
            // The returned future is completed on the remoting callback thread. Errors raised
            // while handling the response complete it exceptionally instead of escaping the
            // callback.
            remotingClient.invokeAsync(addr, request, timeOutMs, responseFuture -> {
                try {
                    Map<TopicPartition, OffsetAndTimestamp> topicPartitionOffset = handlerTimestampOffsetResponse(responseFuture, addr);
                    // 获取开始或者结束的消息偏移量
                    future.complete(topicPartitionOffset.entrySet().stream().collect(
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
            // A failure to hand the request to invokeAsync, such as a connect error, too many
            // in-flight requests or an interrupt, is also reported through the future. Callers
            // therefore always get a future back and never a checked exception.
            future.completeExceptionally(e);
        }

        return future;
    }

    @Deprecated
    public CompletableFuture<Map<TopicPartition, OffsetAndTimestamp>> fetchTimestampOffsetAsync(String addr, Map<String, Integer> topicToTimestamp, String domain, String clientId, int timeOutMs) {
        // Each entry in topicToTimestamp pairs a topic with the timestamp used to look up its
        // offset.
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
            // Synchronous send failures are placed in the returned future, the same way as in
            // fetchBeginOrEndOffsetAsync.
            future.completeExceptionally(e);
        }
        return future;
    }

    // 响应未解析，始终返回 null
    private Map<TopicPartition, OffsetAndTimestamp> handlerTimestampOffsetResponse(ResponseFuture responseFuture, String addr) throws RequestTimeoutException, TLQClientException, TLQBrokerException {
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

        CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
        return future;
    }

    /**
     * Checks a response in a fixed order: timeout, then send failure, then a missing response,
     * then a non-success status. A timed-out request may also have no response, so testing timeout
     * first makes sure it is reported as a timeout and not as a missing response.
     */
    private RemotingCommand pretreatmentHandlerResponseFuture(ResponseFuture responseFuture, String addr) throws TLQClientException, TLQBrokerException, RequestTimeoutException {
        if (responseFuture.isTimeout()) {
            throw new RequestTimeoutException("TimestampOffsetRequest timeout at broker:" + addr, null);
        }
        if (!responseFuture.isSendRequestOK())  {
            // The client-side codes are 11009 for a failed send and 11010 for a missing response.
            // Callers can tell these apart from broker status codes, which are raised as
            // TLQBrokerException.
            throw new TLQClientException(11009, "TimestampOffsetRequest send fail at broker :" + addr);
        }
        RemotingCommand responseCommand = responseFuture.getResponseCommand();
        if (responseCommand == null) {
            throw new TLQClientException(11010, "TimestampOffsetRequest response miss ");
        }
        if (responseCommand.getStatusCode() != ResponseCode.SUCCESS.getStateCode()) {
            throw TLQBrokerException.FromTypeAndCode(responseCommand.getStatusCode(), ResponseCodeType.BROKER);
        }

        return responseCommand;
    }

    @Deprecated
    public CompletableFuture<Map<TopicPartition, TopicCommitOffset>> fetchCommittedOffset(FetchCommittedOffsetRequest offsetRequest, String addr, int timeOutMs) {
        // Command type 1024 fetches committed offsets. The commit counterpart above uses 1023.
        offsetRequest.setCommandType(1024);
        offsetRequest.setUsername(clientConfig.getUsername());
        offsetRequest.setPassword(clientConfig.getPassword());
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(offsetRequest);
        try {
            CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
            remotingClient.invokeAsync(addr, request, timeOutMs, responseFuture -> {
                try {
                    pretreatmentHandlerResponseFuture(responseFuture, addr);
                } catch (TLQClientException | TLQBrokerException | RequestTimeoutException e1) {
                    future.completeExceptionally(e1);
                }
            });
            return future;
        } catch (InterruptedException | RemotingConnectException | RemotingTooMuchRequestException | RemotingTimeoutException | RemotingSendRequestException e) {
            CompletableFuture<Map<TopicPartition, TopicCommitOffset>> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
    }



    /**
     * These three counters come directly from the RemotingClient and reflect all requests sharing
     * that client, not only those sent through this class.
     */
    public int getInFlightAsyncRequestsNum() {
        return remotingClient.getInFlightAsyncRequestsNum();
    }

    public int getMaxInFlightAsyncRequestsNum() {
        return remotingClient.getMaxInFlightAsyncRequestsNum();
    }

    public int getInFlightRequestsNum() {
        return remotingClient.getInFlightRequestsNum();
    }

    /**
     * Returns the raw response without checking its status, so the caller must inspect the status
     * code. Failures only surface as exceptions from invokeSync.
     */
    public RemotingCommand getConsumerIdListByGroup(String addr, String consumerGroup, long timeoutMillis)
            throws InterruptedException, RemotingException, TLQClientException, TLQBrokerException {
        BuildMessage buildMessage=new BuildMessage();
        buildMessage.setCommandType(2032);
        buildMessage.setGroupname(consumerGroup);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        // Version adjustment for the target address must happen before encoding, so that any
        // fields it changes are part of the encoded request.
        versionController.versionControl(commonMessage, addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        return response;
    }

    public void consumerSendMessageBack(String brokerAddr,Message newMsg,String consumerGroup, int delayLevel, int timeoutMillis)
            throws TLQBrokerException, RemotingException, InterruptedException, TLQClientException {
        // The delay level is set on the message before the send request is built, so
        // buildSendMessage picks it up. The caller's Message object is changed as a side effect.
        newMsg.setDelayTimeLevel(delayLevel);
        BuildMessage buildMessage = getBuildMessage(newMsg, consumerGroup);
        MessageRequest commonMessage=MessageUtils.buildSendMessage(newMsg,buildMessage, CommunicationMode.SYNC);
        // As in getConsumerIdListByGroup, version control runs before encoding, against the broker
        // address the message is sent to.
        versionController.versionControl(commonMessage, brokerAddr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        sendMessageSync(brokerAddr,newMsg,timeoutMillis,request);

    }

    /**
     * Fills the routing and retry fields for a message being sent back by a consumer. Client id,
     * dead-letter topic, max reconsume times and credentials come from ClientConfig, and the
     * domain comes from the message's source domain.
     */
    private BuildMessage getBuildMessage(Message newMsg, String consumerGroup) {
        BuildMessage buildMessage =new BuildMessage();
        buildMessage.setClientId(clientConfig.getClientId());
        buildMessage.setGroupname(consumerGroup);
        // This requires the message to carry system properties, because the domain is read from
        // them without a null check.
        buildMessage.setDomain(newMsg.getSystemProperties().getSourceDomain());
        buildMessage.setDeadLetterTopic(clientConfig.getDeadLetterTopic());
        buildMessage.setMaxReconsumeTimes(clientConfig.getMaxReconsumeTimes());
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        return buildMessage;
    }

    public void execRpcHooksAfterRequest(ResponseFuture responseFuture) throws RemotingSendRequestException {
        // RPC hooks exist only on NettyRemotingClient, so for any other RemotingClient
        // implementation this method does nothing.
        if(this.remotingClient instanceof NettyRemotingClient) {
            NettyRemotingClient remotingClient = (NettyRemotingClient)this.remotingClient;
            RemotingCommand response = responseFuture.getResponseCommand();
            // The hooks receive the channel's remote address and the response, with null passed
            // for the request.
            remotingClient.doAfterRpcHooks(RemotingHelper.parseChannelRemoteAddr(responseFuture.getProcessChannel()), null, response);
        }
    }
}
