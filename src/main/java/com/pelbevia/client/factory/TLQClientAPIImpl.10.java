package com.pelbevia.client.factory;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageRequest;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.BaseInvokeCallback;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.ResponseFuture;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.client.trace.hook.SendMessageContext;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds send requests from producer and client settings and dispatches them over the remoting
 * client. It also turns broker replies into send results, busy-state updates, latency records and
 * retries.
 */
public class TLQClientAPIImpl {
    private final static Logger     log                     = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient    remotingClient;
    private final ClientConfig clientConfig;

    private final VersionController versionController;

    /**
     * Builds and encodes one send request, then sends it according to the protocol and
     * communication mode. It returns a result for ONEWAY and SYNC, and for UDP SYNC. It returns
     * null for ASYNC and for any mode that has no matching case.
     */
    public SendResult sendMessage(String addr,TopicBrokerInfo brokerInfo,Message msg,long timeoutMillis,
                                  CommunicationMode communicationMode,SendCallback sendCallback,TLQClientInstance instance,
                                  int retryTimesWhenSendFailed, String brokerId,TopicPublishInfo topicPublishInfo, SendMessageContext context,
                                  TLQProducerInner producer) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {

        long beginStartTime = System.currentTimeMillis();

        String producerId = producer.getProducerId();
        String domain = producer.getDomain();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(2004);
        buildMessage.setClientId(instance.getClientId());
        buildMessage.setProducerId(producerId);
        buildMessage.setGroupname(producer.getProducerGroupName());
        buildMessage.setDomain(domain);
        buildMessage.setDeadLetterTopic(clientConfig.getDeadLetterTopic());
        buildMessage.setMaxReconsumeTimes(clientConfig.getMaxReconsumeTimes());
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        MessageRequest commonMessage = MessageUtils.buildSendMessage(msg,buildMessage,communicationMode);

        commonMessage.setCommunicationMode(communicationMode);
        // Version adjustments must be made before encoding, or they would not be part of the bytes
        // sent.
        versionController.versionControl(commonMessage, addr);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        if (context != null) {
            // The request's opaque id is the request id the send hooks see. Single sends wrap the
            // message in a one-element list.
            context.setRequestId(request.getOpaque());
            context.setMessage(Collections.singletonList(msg));
        }
        // Over UDP no broker reply is awaited. SYNC is sent one-way like ONEWAY and reports
        // SEND_OK at once. For ASYNC, the callback's onSuccess runs as soon as the local write
        // returns, so SEND_OK never means the broker stored the message.
        if (producer.getProtocolType() == ProtocolType.UDP) {
            switch (communicationMode) {
                case ONEWAY:
                case SYNC:
                    remotingClient.invokeOneway(addr, request, timeoutMillis);
                    return new SendResult(SendStatus.SEND_OK,msg.getMsgId());
                case ASYNC:
                    try {
                        remotingClient.invokeOneway(addr, request, timeoutMillis);
                        if (sendCallback != null) {
                            sendCallback.onSuccess(new SendResult(SendStatus.SEND_OK, msg.getMsgId(), brokerId));
                        }
                    } catch (Exception e) {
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

                case ASYNC:
                    // One counter per logical send. It is passed through every retry so the retry
                    // handler can compare it with retryTimesWhenSendFailed.
                    AtomicInteger times = new AtomicInteger();
                    // The async send only gets what is left of the budget after building and
                    // encoding. For example, a 3000 ms timeout with 40 ms spent here leaves 2960
                    // ms for invokeAsync.
                    long costTimeAsync = System.currentTimeMillis() - beginStartTime;
                    // If building already used up the whole budget, the call fails here instead of
                    // starting a request that has no time left.
                    if (timeoutMillis < costTimeAsync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    this.sendMessageAsync(addr, brokerInfo, msg, timeoutMillis - costTimeAsync, request, sendCallback,
                            retryTimesWhenSendFailed, times, brokerId, topicPublishInfo, instance, context, producer);
                    // Async sends return null. The result, or the failure, reaches the caller only
                    // through sendCallback.
                    return null;
                case SYNC:
                    // Same budget rule as ASYNC. The remaining time, not the original timeout,
                    // goes to invokeSync.
                    long costTimeSync = System.currentTimeMillis() - beginStartTime;
                    if (timeoutMillis < costTimeSync) {
                        throw new RemotingTooMuchRequestException("sendMessage call timeout");
                    }
                    return this.sendMessageSync(addr, msg, timeoutMillis - costTimeSync, request);
                default:
                    assert false;
                    break;
            }
        }
        return null;
    }

    /**
     * Blocks until the broker replies or timeoutMillis passes, then converts the reply into a
     * SendResult. Broker error codes surface through processSendResponse.
     */
    public SendResult sendMessageSync(String addr, Message msg, long timeoutMillis, RemotingCommand request)
            throws RemotingException, TLQBrokerException, InterruptedException {

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.debug("requestId:[{}],MessageId:[{}],MessageBodyLength:[{}] topic:[{}] ----->Broker:[{}], [{}]",
                request.getOpaque(), msg.getMsgId(), msg.getBody().length, msg.getTopic(), addr, response.getRemark());
        return this.processSendResponse(msg, response);
    }

    /**
     * Batch form of sendMessageSync. The request's opaque id is passed so the reply can be matched
     * to this batch.
     */
    public SendBatchResult sendBatchMessageSync(String addr, BatchMessage msg, long timeoutMillis, RemotingCommand request)
            throws RemotingException, TLQBrokerException, InterruptedException {

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        log.debug("RequestId:[{}], MessageCollectionSize:[{}], MessageBodyLength:[{}], Topic:[{}] ----->Broker:[{}], [{}]",
                request.getOpaque(),msg.getMessages().size(), msg.getMessageBodyLength(), request.getTopic(), addr,response.getRemark());
        return this.processSendBatchResponse(msg, request.getOpaque(), response);
    }

    /**
     * Sends a batch without blocking. With a callback, broker replies update the busy state and
     * latency stats, and failures go to onBatchExceptionImpl with the remaining time budget. A
     * null brokerInfo is reported as no available broker, and nothing is sent.
     */
    private void sendBatchMessageAsync(final String addr,final String brokerName,final TopicBrokerInfo brokerInfo,final BatchMessage message,
                                       final long timeoutMillis,final RemotingCommand request,final SendBatchCallback sendCallback,final TopicPublishInfo topicPublishInfo,
                                       final TLQClientInstance instance,final int retryTimesWhenSendFailed,final AtomicInteger times,final SendMessageContext context,
                                       final TLQProducerInner producer) throws InterruptedException, RemotingException {

        // This counter lives only for this call. It starts at the broker's stored busy count, or
        // at 0 if that is not set, and it is written back to brokerInfo on a busy reply.
        AtomicInteger busyDelayCount = new AtomicInteger(0);
        if (brokerInfo == null) {
            handleNoAvailableBroker(sendCallback,context,producer);
            return;
        } else if (brokerInfo.getBrokerBusy() != 0) {
            // A next-request time of -1 leaves the local busy counter at 0, even though the broker
            // is flagged busy.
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

                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // With no callback, the response only feeds the after-send hook and the latency
                // stats. A broker error here does not start a retry.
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

                // cost is measured from the start of this callback. It is subtracted from the
                // budget handed to the retry, so any retry runs with the remaining time.
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendBatchResult sendResult = TLQClientAPIImpl.this.processSendBatchResponse(message, request.getOpaque(), response);
                        sendResult.setBrokerName(brokerName);
                        if (context != null) {
                            context.setSendBatchResult(sendResult);
                            producer.executeSendMessageHookAfter(context);
                        }
                        log.debug("requestId:[{}], MessageCollectionSize:[{}], MessageBodyLength:[{}], Topic:[{}] ----->Broker:[{}],[{}]",request.getOpaque(),
                                message.getMessages().size(),message.getMessageBodyLength(),request.getTopic(),addr,response.getRemark());
                        // An exception thrown by the user's onSuccess is ignored. It does not send
                        // the message down the failure and retry path.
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
                            // A producer that is not registered cannot write to this broker. The
                            // broker is removed and unregistered for this producer, and needRetry
                            // is set. The busy check below still runs on the same code.
                            if (ResponseCode.CB_PRODUCER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()) {
                                //broker unregister can not write,need remove broker and retry
                                instance.removeAndUnRegisterBroker(producer.getProducerId(), brokerInfo);
                                needRetry = true;
                            }
                            // A busy reply raises the broker's busy count and stores it on
                            // brokerInfo, then hands off to the retry handler and returns. The
                            // busy state is not cleared and no fault item is recorded on this
                            // path. needRetry is false here unless the not-registered branch above
                            // already set it.
                            if (ResponseCode.CB_RESOURCE_BUSY.getStateCode() == brokerException.getResponseCode()) {
                                busyDelayCount.incrementAndGet();
                                log.warn("broker {} return busy,current busyDelay[{}],thread-{}",brokerName,
                                        busyDelayCount,Thread.currentThread().getName());
                                brokerInfo.setBrokerBusy(busyDelayCount.get());
                                TLQClientAPIImpl.this.onBatchExceptionImpl(brokerName, message, timeoutMillis - cost, request, sendCallback,
                                        topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,context,producer);
                                return;
                            }
                            // Any other broker error code clears the busy state and records the
                            // latency with the isolation flag set to true. It then goes to the
                            // retry handler with needRetry still false unless the broker was
                            // unregistered above.
                            log.warn("broker {} return success,clear busy state.",brokerInfo.getBrokerUniqueId());
                            busyDelayCount.set(0);
                            brokerInfo.clearBusyState();
                            producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                                    System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);

                            TLQClientAPIImpl.this.onBatchExceptionImpl(brokerName,message, timeoutMillis - cost, request,
                                    sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,context,producer);
                        }

                    }
                } else {
                    // A missing response always records the latency with the isolation flag true.
                    // All three causes below are retried with needRetry true. A failed write is
                    // checked before a timeout, so a request that never left is not reported as a
                    // timeout.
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

    /**
     * Single-message form of sendBatchMessageAsync. It uses the same busy, fault and retry rules,
     * with failures going to onExceptionImpl.
     */
    private void sendMessageAsync(final String addr,final TopicBrokerInfo brokerInfo, final Message msg, final long timeoutMillis,
                                 final RemotingCommand request, final SendCallback sendCallback, final int retryTimesWhenSendFailed,
                                 final AtomicInteger times, final String brokerName,final TopicPublishInfo topicPublishInfo,
                                 final TLQClientInstance instance, final SendMessageContext context, final TLQProducerInner producer) throws InterruptedException, RemotingException {

        // This counter is per call and is seeded from the broker's stored busy count, if one is
        // set.
        AtomicInteger busyDelayCount = new AtomicInteger(0);
        // With no broker chosen, nothing is sent. The caller and the hooks are told there is no
        // available broker.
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

                long beginStartTime = System.currentTimeMillis();
                RemotingCommand response = responseFuture.getResponseCommand();
                // With no callback, the response only feeds the after-send hook and the latency
                // stats. Errors are not retried on this path.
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
                // cost is measured from the start of this callback. Only the remaining budget is
                // passed to a retry.
                long cost = System.currentTimeMillis() - beginStartTime;
                if (response != null) {
                    try {
                        SendResult sendResult = TLQClientAPIImpl.this.processSendResponse(msg, response);
                        assert sendResult != null;
                        sendResult.setBrokerName(brokerName);
                        if (context != null) {
                            context.setSendResult(sendResult);
                            producer.executeSendMessageHookAfter(context);
                        }
                        log.debug("requestId:[{}],MessageId:[{}],MessageBodyLength:[{}] Topic:[{}] ----->Broker:[{}],[{}]",request.getOpaque(),
                                msg.getMsgId(),msg.getBody().length,msg.getTopic(),addr,response.getRemark());
                        // An exception thrown by the user's onSuccess is ignored, so it is not
                        // treated as a failed send.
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
                            // A producer that is not registered cannot write here. The broker is
                            // removed and unregistered, and the send is marked for retry.
                            if (ResponseCode.CB_PRODUCER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()) {
                                //broker unregister can not write,need remove broker and retry
                                instance.removeAndUnRegisterBroker(producer.getProducerId(), brokerInfo);
                                needRetry = true;
                            }
                            // A busy reply raises and stores the broker's busy count, then retries
                            // and returns. The busy state is kept and no fault item is recorded.
                            if (ResponseCode.CB_RESOURCE_BUSY.getStateCode() == brokerException.getResponseCode()) {
                                busyDelayCount.incrementAndGet();
                                log.warn("broker {} return busy,current busyDelay[{}],thread-{}",brokerName,busyDelayCount,
                                        Thread.currentThread().getName());
                                brokerInfo.setBrokerBusy(busyDelayCount.get());
                                TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request, sendCallback,
                                        topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,context,producer);
                                return;
                            }
                            // Other broker error codes clear the busy state and record the latency
                            // with isolation set before the retry handler runs.
                            log.warn("broker {} return success,clear busy state.",brokerName);
                            busyDelayCount.set(0);
                            brokerInfo.clearBusyState();
                            producer.updateFaultItem(brokerInfo.getBrokerUniqueId(),
                                            System.currentTimeMillis() - responseFuture.getBeginTimestamp(), true);

                            TLQClientAPIImpl.this.onExceptionImpl(brokerName, msg, timeoutMillis - cost, request,
                                    sendCallback, topicPublishInfo, instance, retryTimesWhenSendFailed, times, e, needRetry,context,producer);
                        }

                    }
                } else {
                    // A missing response always records the latency with isolation set and always
                    // retries. The write-failure check comes before the timeout check.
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
}
