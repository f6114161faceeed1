package com.pelbevia.client.factory;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.QueryGroupProgressResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.RollbackByTimeRequest;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.BuildMessage;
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
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.BaseInvokeCallback;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.ResponseFuture;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.client.request.common.RequestCallback;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.RequestorResp;
import com.pelbevia.client.request.common.SendRequestResult;
import com.pelbevia.client.request.inner.RequestProducer;
import com.pelbevia.client.trace.hook.ConsumeMessageContext;
import com.pelbevia.client.trace.hook.SendMessageContext;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class TLQClientAPIImpl {
    private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;
    private final VersionController versionController;
    protected long consumerAckControlTimes = 0;

    /**
     * Probes a name server for the protocol entry matching code. It sends a route query with fixed
     * cluster, topic and namespace values, since only the protocol list in the reply is used.
     * Returns null when the list is missing or empty, or when no entry has that code. If several
     * entries match, the first wins.
     */
    public CommonHeader.HtpProtocol getNameSrvProtocolVersion(int code, String addr,final long timeoutMillis)  throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, TLQClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setClusterName("defaultCluster");
        buildMessage.setTopic("topic1");
        buildMessage.setDomain("defaultNameSpace");
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setCommandType(1);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        // Version control adjusts the message for the protocol version known for addr, so it must
        // run before encoding. Encoding afterwards would miss the change.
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
        List<CommonHeader.HtpProtocol> collect = namesvrProtocolList.stream().filter(i -> i.getCode() == code).collect(Collectors.toList());

        return collect.isEmpty() ? null : collect.get(0);
    }

    /**
     * Sends a consumer ack one-way, so no broker reply or status is checked. An empty address or a
     * null ack is rejected before anything is built.
     */
    public void submitConsumerAck(final String addr, final ConsumerAck consumerAck,ConsumeMessageContext context, final long timeoutMillis)  throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        if (Validators.isEmpty(addr)) {
            throw new TLQBrokerException(100, "The broker address cannot be empty!");
        }
        if (consumerAck == null) {
            throw new TLQBrokerException(100, "commit ack is null");
        }
        ConsumerAckRequest commonMessage = MessageUtils.bulidConsumerMessageAck(consumerAck, 2036);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        versionController.versionControl(commonMessage,addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        remotingClient.invokeOneway(addr, request, timeoutMillis);
        // Post-increment tests the count before bumping it, so the first ack and then every 100th
        // one (counts 0, 100, 200, ...) are logged. The counter is a plain long with no
        // synchronization.
        if (this.consumerAckControlTimes++ % 100 == 0) {
            log.info("queue/topic/file: {} addr: {} pull message reply to ack request: {}",consumerAck.getTopic(), addr, consumerAck);
        }
        // The context gets the opaque id of the ack request so traces can match it. This is set
        // only after the one-way send has returned.
        if (context != null){
            context.setRequestId(request.getOpaque());
        }
    }

    /**
     * Builds a route query from the topic mapping and client credentials. Command type 1 is the
     * same one used by the name-server protocol probe above.
     */
    public TopicPublishInfo getTopicRouteInfoFromNameServer(final String addr, final String clientId, final TopicMapping topicMapping, final long timeoutMillis)  throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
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
        // getPutGet from the mapping is passed through so the publish info is built for the put or
        // get side.
        return getTopicPublishInfo(addr,timeoutMillis, topicPublishInfo, buildMessage,topicMapping.getPutGet());
    }

    public void closeAddr(String addr) {
        remotingClient.closeChannel(addr);
    }

    @Deprecated
    public TopicPublishInfo consumeRollbackByTimeToNameSrv(final String addr, final ConsumerRollBack rollBack, final long timeoutMillis) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        TopicPublishInfo topicPublishInfo = new TopicPublishInfo();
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

    /**
     * Convenience overload with no callback, zero retries and no extra arguments.
     */
    public SendResult sendMessage(final String addr, final TopicBrokerInfo brokerInfo, final Message msg, final long timeoutMillis, final TLQClientInstance instance, final CommunicationMode communicationMode, SendMessageContext context,
                                  TLQProducerInner producer) throws RemotingException, TLQBrokerException,InterruptedException, TLQClientException {
        return sendMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance, 0, null, null, context, producer);
    }

    /**
     * Replies to a requestor one-way with command type 1519. resp.getBody() must be non-null,
     * because its length is logged before the reply is built.
     */
    public void sendRequestRespnse(String addr, RequestorResp resp, long timeoutMillis) throws InterruptedException, RemotingSendRequestException, RemotingTimeoutException, RemotingTooMuchRequestException, RemotingConnectException {

        log.info("RequestId:[{}],RequestMessageBodyLength:[{}],Broker:[{}]<-----", resp.getRequestorID(), resp.getBody().length, addr);
        Request commonMessage = MessageUtils.getRequestResponseMessage(resp);
        commonMessage.setCommandType(1519);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        remotingClient.invokeOneway(addr, request, timeoutMillis);
    }

    /**
     * Convenience overload for a request message with no callback and zero retries.
     */
    public SendRequestResult sendRequestMessage(final String addr, final TopicBrokerInfo brokerInfo, final RequestMessage msg, final long timeoutMillis, final TLQClientInstance instance, final CommunicationMode communicationMode,RequestProducer producer) throws RemotingException, TLQBrokerException, InterruptedException {
        return sendRequestMessage(addr, brokerInfo, msg, timeoutMillis, communicationMode, null, instance, 0, producer);
    }

    public SendRequestResult sendRequestMessage(final String addr, final TopicBrokerInfo brokerInfo, final RequestMessage msg, final long timeoutMillis, final CommunicationMode communicationMode, final RequestCallback sendCallback, final TLQClientInstance instance,int retryTimesWhenSendFailed,RequestProducer producer) throws RemotingException, TLQBrokerException, InterruptedException {
        long beginStartTime = System.currentTimeMillis();
        String producerId = producer.getProducerId();
        Request commonMessage = MessageUtils.getRequestMessage(msg, instance.getClientId(), producerId);
        commonMessage.setCommandType(1019);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        // ONEWAY reports SEND_OK as soon as the write returns, with no broker confirmation. ASYNC
        // returns null and reports through sendCallback. SYNC returns the processed reply.
        switch (communicationMode) {
            case ONEWAY:
                remotingClient.invokeOneway(addr, request, timeoutMillis);
                SendRequestResult sendResult = new SendRequestResult(SendStatus.SEND_OK, producerId, msg.getBody());
                return sendResult;
            case ASYNC:
                final AtomicInteger times = new AtomicInteger();
                long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                // The time already spent building and encoding the request is taken off the
                // caller's timeout. The rest is the budget for the remote call. If encoding alone
                // took longer than timeoutMillis, the call fails here before anything is sent.
                if (timeoutMillis < costTimeAsync) {
                    throw new RemotingTooMuchRequestException("sendRequestMessage call timeout");
                }
                sendRequestMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback, retryTimesWhenSendFailed, times,instance,producer);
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
                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // With no callback there is no one to notify of a reply, so a received response is
                // dropped. A null response still goes on to the failure branches below, which hand
                // it to onRequestExceptionImpl.
                if (null == sendCallback && response!=null) {
                    return;
                }
                // Both timestamps are taken back to back inside this callback, so cost only
                // measures the time spent here, not the network round trip. The retry budget
                // passed on is timeoutMillis minus this small amount.
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendRequestResult sendResult = processSendRequestResponse(msg, response);
                        assert sendResult != null;
                        log.info("RequestId:[{}],MessageBodyLength:[{}] topic:[{}] ----->Broker:[{}], [{}]", msg.getRequestorID(), msg.getBody().length, msg.getSvcnames().iterator().next(), addr, response.getRemark());
                        // Exceptions thrown by the user callback are swallowed. This stops a
                        // faulty onSuccess from landing in the outer catch and being treated as a
                        // send failure that gets retried.
                        try {
                            sendCallback.onSuccess(sendResult);
                        } catch (Throwable e) {
                        }
                    } catch (Exception e) {
                        boolean needRetry = false;
                        if (e instanceof TLQBrokerException){
                            TLQBrokerException brokerException = (TLQBrokerException)e;
                            // A requestor-not-registered reply drops this broker from the
                            // instance's register table for the producer. It is then the only
                            // broker error marked for retry, so the next attempt can pick a broker
                            // again.
                            if (ResponseCode.CB_REQUESTOR_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()){
                                instance.removeClientRegisterBrokerTableBroker(producer.getProducerId(),brokerInfo);
                                needRetry = true;
                            }
                        }
                        onRequestExceptionImpl(msg, timeoutMillis - cost, request, sendCallback, instance, retryTimesWhenSendFailed, times, e, needRetry,producer);
                    }
                } else {
                    // Without a response there are three cases, checked in this order: the write
                    // itself failed, the wait timed out, or neither. All three are retried, and
                    // each wraps the future's cause.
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
        commonMessage.setCommandType(2039);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());
        versionController.versionControl(commonMessage,addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        return processQueryGroupProgressResponse(response);
    }

    public QueryGroupProgressResult processQueryGroupProgressResponse(RemotingCommand response) throws TLQBrokerException {
        QueryGroupProgressResult queryGroupProgressResult = new QueryGroupProgressResult();
        SendStatus sendStatus = SendStatus.SEND_OK;
        if (ResponseCode.SUCCESS.getStateCode() == response.getStatusCode()) {
            List<String> numbers = new ArrayList<>();
            sendStatus = SendStatus.SEND_OK;
        }
        throw new TLQBrokerException(response.getStatusCode(), ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()));
    }

    /**
     * Blocks for the broker reply. The log line reads the response's remark and the first service
     * name of msg, so msg must carry at least one service name.
     */
    private SendRequestResult sendRequestMessageSync(final String addr, final RequestMessage msg, long timeoutMillis, final RemotingCommand request) throws RemotingException, TLQBrokerException, InterruptedException {
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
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
        // curTimes is shared by every attempt of one async send, and each failure increments it
        // first. With timesTotal = 2, failures 1 and 2 retry and failure 3 goes to the callback.
        // With timesTotal = 0, the first failure goes straight to onException.
        int tmp = curTimes.incrementAndGet();
        if (needRetry && tmp <= timesTotal) {
            // Each retry picks a queue again from the producer's publish info and resolves its
            // broker address. So a retry can go to a different broker than the attempt that
            // failed.
            TopicBrokerInfo messageQueue = producer.selectOneMessageQueueForTopicPublishInfo(msg.getSvcnames());
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async request send msg by retry {} times, brokerAddr={}", tmp, addr);
            try {
                sendRequestMessageAsync(addr, messageQueue, msg, timeoutMillis, request, sendCallback, timesTotal, curTimes,instance, producer);
            } catch (InterruptedException e1) {
                // An interrupt while resending is passed on with needRetry false, so it ends in
                // onException instead of another attempt. A RemotingException is passed on with
                // needRetry true and may retry while attempts remain.
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1,false,producer);
            } catch (RemotingException e1) {
                onRequestExceptionImpl(msg, timeoutMillis, request, sendCallback, instance, timesTotal, curTimes, e1,true,producer);
            }
        } else {
            try {
                // onException is called only once per send, when retries are used up or not
                // allowed. Anything the callback throws is ignored.
                sendCallback.onException(e);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * The batch is encoded once, and that same request is used for every mode.
     * retryTimesWhenSendFailed only affects the ASYNC path.
     */
    public SendBatchResult sendBatchMessage(final String addr, final String brokerName, final TopicBrokerInfo brokerInfo, final BatchMessage message, final long timeoutMillis, CommunicationMode communicationMode, final SendBatchCallback sendCallback, final TopicPublishInfo topicPublishInfo, final TLQClientInstance instance, final int retryTimesWhenSendFailed, SendMessageContext context,TLQProducerInner producer) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        long beginStartTime = System.currentTimeMillis();
        String domain = producer.getDomain();
        MessageRequest commonMessage = MessageUtils.buildBatchMessage(message, domain,clientConfig);
        versionController.versionControl(commonMessage,addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        ProtocolType protocolType =  producer.getProtocolType();
        CommunicationMode communicationModeTmp = null;
        // Over UDP every batch is sent one-way, whatever mode the caller asked for. So a UDP batch
        // send always returns null and never runs the async callback.
        if (protocolType == ProtocolType.UDP) {
            communicationModeTmp = CommunicationMode.ONEWAY;
            communicationMode = communicationModeTmp;
        }
        // The request id and messages are recorded on the trace context before sending. This way
        // every mode carries the opaque id of the request actually put on the wire.
        if (context != null) {
            context.setRequestId(request.getOpaque());
            context.setMessage(message.getMessages());
        }
        switch (communicationMode) {
            case ONEWAY:
                remotingClient.invokeOneway(addr, request, timeoutMillis);
                // Only the one-way path runs the after-send hook here, with an assumed SEND_OK,
                // because no broker reply will arrive to build a real result from.
                if (context != null) {
                    context.setSendResult(new SendResult(SendStatus.SEND_OK));
                    producer.executeSendMessageHookAfter(context);
                }
                return null;
            case ASYNC:
                final AtomicInteger times = new AtomicInteger();
                // The same budgeting as for request messages applies: elapsed setup time is
                // subtracted, and the call fails early once it exceeds timeoutMillis.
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

    /**
     * Sends one file piece synchronously with the given command type and returns the raw response
     * without checking its status. Interpreting the reply is left to the caller.
     */
    public RemotingCommand sendFileMessage(final String addr, final SplitFileMessage msg, final long timeoutMillis,
                                           final TLQClientInstance instance,int commandType) throws RemotingException, InterruptedException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(commandType);
        buildMessage.setClientId(instance.getClientId());
        FileRequest fileRequest = MessageUtils.bulidFileMessage(msg, buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(fileRequest);
        return this.remotingClient.invokeSync(addr, request, timeoutMillis);
    }
}
