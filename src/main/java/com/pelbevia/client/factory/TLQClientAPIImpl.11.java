package com.pelbevia.client.factory;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.protocol.RequestInfo;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.client.trace.hook.SendMessageContext;
import com.pelbevia.commons.collections.CollectionUtils;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Builds and sends broker requests and turns broker responses into send and pull results. The
 * async send retry logic lives in the onExceptionImpl and onBatchExceptionImpl handlers.
 */
public class TLQClientAPIImpl {
    private static final Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final ClientConfig clientConfig;
    private final VersionController versionController;


    /**
     * Retry handler for a failed async batch send. It either ends with one final callback or sends
     * the batch again to a newly chosen broker.
     */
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
        // The counter is increased before the limit check, so every call uses up one attempt, the
        // final one included. With timesTotal 2, calls one and two retry (tmp 1, 2) and call three
        // (tmp 3) ends the send.
        int tmp = curTimes.incrementAndGet();
        // needRetry false, as passed for InterruptedException, ends the send at once whatever the
        // count.
        if (!needRetry || tmp > timesTotal) {
            // The after-send hook runs before the user callback, so tracing records the failure
            // even if the callback throws.
            if (context != null) {
                context.setException(e);
                producer.executeSendMessageHookAfter(context);
            }

            // An exception from the user callback is swallowed so it cannot re-enter this retry
            // path.
            try {
                sendCallback.onException(e);
            } catch (Exception ignored) {
            }

            return;
        }

        String retryBrokerName = brokerName;
        TopicBrokerInfo messageQueue = null;
        // Once incremented from a non-negative start, tmp is at least 1, so every retry refreshes
        // the route from the name server. The topic comes from the first message, so the batch
        // must not be empty.
        if (tmp > 0) {
            topicPublishInfo = forceUpdateRouteInfo(topicPublishInfo, instance, producer, msg.getMessages().iterator().next().getTopic());
        }
        // With no usable route, this recursion keeps the previous broker and uses up another
        // attempt, so repeated route failures end at the timesTotal limit.
        if (topicPublishInfo == null || !topicPublishInfo.ok()) {
            // 路由信息不可用时，沿用上一个broker重试
            onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                    sendCallback, topicPublishInfo, instance,
                    timesTotal, curTimes, e, true, context, producer);
        } else {
            // The failed brokerName is passed to the selector so it can avoid picking that broker
            // again.
            TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, brokerName);
            if (mqChosen == null) { // 如果这里也为null，说明没有可用的broker，提前退出
                handleNoAvailableBroker(sendCallback, context, producer);
                return;
            }
            messageQueue = mqChosen;
            retryBrokerName = String.valueOf(mqChosen.getBrokerName());
            // A queue counts as usable when its broker is not flagged busy, or when no next
            // request time (-1) is recorded for it.
            if (messageQueue.getBrokerBusy()==0 || messageQueue.getNextRequestTime()==-1) {
                // 如果正常
            } else {
                // If every queue is busy, retrying cannot help, so the send fails with
                // CB_RESOURCE_BUSY.
                if (topicPublishInfo.allBusyFlag()) {
                    // 如果所有队列都是busy
                    handleBusyBroker(sendCallback, context, producer);
                   return;
                } else {

                    onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                            sendCallback, topicPublishInfo, instance,
                            timesTotal, curTimes, e, true, context, producer);
                }
            }
        }

        // 经过上面需要重试的处理，如果messageQueue不再为null，才进行下一步操作
        if (messageQueue != null) {
            String addr = instance.findBrokerAddressInPublish(messageQueue);
            log.info("async batchSend msg by retry {} times.  brokerAddr={}, brokerId={}", tmp, addr, retryBrokerName);
            try {
                sendBatchMessageAsync(addr, retryBrokerName, messageQueue, msg, timeoutMillis, request, sendCallback,
                        topicPublishInfo, instance,
                        timesTotal, curTimes, context, producer);
            } catch (InterruptedException e1) {
                // Interruption is passed with needRetry false so the send is not retried after the
                // thread was interrupted.
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e1, false, context, producer);
            } catch (RemotingTooMuchRequestException e2) {
                // Too-many-requests is a local throttling condition. It retries without marking
                // the broker as faulty. This clause must stay ahead of the RemotingException
                // clause.
                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e2, true, context, producer);
            } catch (RemotingException e3) {
                // Other remoting failures mark this broker faulty for 3000 ms so the selector
                // avoids it on the next attempt.
                producer.updateFaultItem(messageQueue.getBrokerUniqueId(), 3000L, true);

                onBatchExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                        sendCallback, topicPublishInfo, instance,
                        timesTotal, curTimes, e3, true, context, producer);
            }
        } else { // 没有选中可用的broker
            handleNoAvailableBroker(sendCallback, context, producer);
        }
    }

    /**
     * Final failure when every queue is busy. It runs the hook, then calls the callback with a
     * broker CB_RESOURCE_BUSY error.
     */
    private void handleBusyBroker(SendBatchCallback sendCallback, SendMessageContext context, TLQProducerInner producer) {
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

    /**
     * Final failure when no broker can be selected, reported with client error code 11012.
     */
    private void handleNoAvailableBroker(SendBatchCallback sendCallback, SendMessageContext context, TLQProducerInner producer) {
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
     * Retry handler for a delayed message rejected by the broker. A broker chosen by
     * selectBrokerForDelay is used instead of the normal queue selector.
     */
    private void onDelayExceptionImpl(String brokerName,Message msg, long timeoutMillis, RemotingCommand request,
                                              SendCallback sendCallback, TopicPublishInfo topicPublishInfo, int timesTotal, final AtomicInteger curTimes,
                                              TLQClientInstance instance, TLQBrokerException e, SendMessageContext context, TLQProducerInner producer)  throws TLQBrokerException{

        String retryBrokerName = null;
        TopicBrokerInfo messageQueue = null;
        if (topicPublishInfo != null) {
            TopicBrokerInfo mqChosen = producer.selectBrokerForDelay(topicPublishInfo,brokerName);
            messageQueue = mqChosen;
        }
        // The exception is thrown back to the caller only when the chosen broker is busy and the
        // response code equals the CB_RESOURCE_BUSY ordinal. Otherwise the message is sent again.
        if(messageQueue.getBrokerBusy()==0 || messageQueue.getNextRequestTime()==-1 || ResponseCode.CB_RESOURCE_BUSY.ordinal() != e.getResponseCode()){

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
            // Connection failures mark the broker faulty for 3000 ms before the normal retry
            // handler takes over.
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



    /**
     * Retry handler for a failed async single-message send. Its rules match onBatchExceptionImpl,
     * and it also logs the final exception before calling the callback.
     */
    private void onExceptionImpl(String brokerName, Message msg, long timeoutMillis, RemotingCommand request,
                                 SendCallback sendCallback, TopicPublishInfo topicPublishInfo, TLQClientInstance instance,
                                 final int timesTotal, final AtomicInteger curTimes, Exception e, boolean needRetry, SendMessageContext context,
                                 TLQProducerInner producer) {
        // Same counting as the batch path: with timesTotal 3, the fourth call (tmp 4) ends the
        // send.
        int tmp = curTimes.incrementAndGet();
        if (!needRetry || tmp > timesTotal) {
            if (context != null) {
                context.setException(e);
                producer.executeSendMessageHookAfter(context);
            }

            try {
                log.error("Exception occurred", e);
                sendCallback.onException(e);
            } catch (Exception ignored) {
            }

            return;
        }

        String retryBrokerName = brokerName;
        TopicBrokerInfo messageQueue = null;
        if (tmp > 0) {
            // The route is refreshed on each retry. The result may be null or not ok, and the next
            // check handles both cases.
            topicPublishInfo = forceUpdateRouteInfo(topicPublishInfo, instance, producer, msg.getTopic());
        }
        if (topicPublishInfo == null || !topicPublishInfo.ok()) {
            // 路由信息不可用时，沿用上一个broker重试
            onExceptionImpl(retryBrokerName, msg, timeoutMillis, request,
                    sendCallback, topicPublishInfo, instance,
                    timesTotal, curTimes, e, true, context, producer);
        } else {
            TopicBrokerInfo mqChosen = producer.selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, brokerName);
            if (mqChosen == null) { // 如果这里也为null，说明没有可用的broker，提前退出
                handleNoAvailableBroker(sendCallback, context, producer);
                return;
            }
            messageQueue = mqChosen;
            retryBrokerName = String.valueOf(mqChosen.getBrokerName());
            // Usable when the broker is not busy or has no next request time (-1).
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
                // Marks the broker faulty for 3000 ms so the next selection skips it.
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
     * Builds a topic mapping from the producer's own settings and fetches fresh route info from
     * the name server. The caller must handle a null result.
     */
    private static TopicPublishInfo forceUpdateRouteInfo(TopicPublishInfo topicPublishInfo, TLQClientInstance instance, TLQProducerInner producer, String topicName) {
        TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(producer.getDomain(),
                producer.getModeType(), null, producer.getPutGet(), producer.getProducerId(),
                producer.getProducerGroupName(),producer.getClusterName());
        topicMapping.setTopic(topicName);
        log.warn("force update route info,balanceMode:[{}],topic:[{}],modeType:[{}].",
                instance.getBalanceMode(),topicName,producer.getModeType());
        topicPublishInfo = instance.updateTopicRouteInfoFromNameServer(topicMapping);
        return topicPublishInfo;
    }

    /**
     * Non-success status throws, so the caller's retry logic can run. Later checks return
     * SEND_FAILED without throwing.
     */
    private SendBatchResult processSendBatchResponse(BatchMessage msg, int requestId, RemotingCommand response) throws TLQBrokerException {
        // 如果返回值不为成功，则抛出异常

        if(CommonHeader.StatusCode.SUCCESS.getNumber() != response.getStatusCode()){
            log.error("SendBatch batchId:{},Response:{} ==》{}", requestId,response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
            throw new TLQBrokerException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        } else if (requestId != response.getOpaque()) {
            log.error("RequestId mismatch! Expected: {}, Actual: {}", requestId, response.getOpaque());
            return new SendBatchResult(SendStatus.SEND_FAILED,String.valueOf(requestId));
        }


        ClientBroker.CbProducerSendMessageResp messageAck = (ClientBroker.CbProducerSendMessageResp) response.getMessage();

        if (messageAck == null || CollectionUtils.isEmpty(messageAck.getEntriesList())) {
            log.error("MessageAck is null or entries list is empty. RequestId: {}", requestId);
            return new SendBatchResult(SendStatus.SEND_FAILED,String.valueOf(requestId));
        }

        // A single entry with serialized size 0 carries only default values, so the send is
        // treated as successful but has no offset IDs to map.
        if (messageAck.getEntriesList().size() == 1 && messageAck.getEntriesList().get(0).getSerializedSize() == 0) {
            //只有一条返回信息，且为默认值时，直接返回成功信息
            return new SendBatchResult(SendStatus.SEND_OK,String.valueOf(requestId));
        } else {
            return getSendBatchResultSetOffsetMsgId(msg, requestId, messageAck);
        }

    }

    @NotNull
    private static SendBatchResult getSendBatchResultSetOffsetMsgId(BatchMessage msg, int requestId, ClientBroker.CbProducerSendMessageResp messageAck) {
        if (messageAck.getEntriesList().get(0).getOffsetMsgidList().size() != msg.getMessages().size()) {
            log.error("Entries list size mismatch. Expected: {}, Actual: {}. RequestId: {}", msg.getMessages().size(), messageAck.getEntriesList().size(), requestId);
            return new SendBatchResult(SendStatus.SEND_FAILED,String.valueOf(requestId));
        }

        // A failed status in any entry fails the whole batch, even if other entries succeeded.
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
            // The offset ID is raft term, entry index and message offset in hex, joined by "@".
            // For example, term 26, index 255 and offset 16 give "1a@ff@10".
            String offsetMsgId = Long.toHexString(offsetMsgId1.getRaftTerm()) + "@" + Long.toHexString(offsetMsgId1.getRaftEntryIndex()) + "@"
                    + Integer.toHexString(offsetMsgId1.getEntryMsgOffset());

        // Duplicate message IDs in the batch keep only the last offset, because later puts replace
        // earlier ones.
        msgIdToOffsetMap.put(msgIterator.next().getMsgId(),offsetMsgId);
        }
        return new SendBatchResult(SendStatus.SEND_OK,String.valueOf(requestId),msgIdToOffsetMap);
    }

    /**
     * Single-message version of processSendBatchResponse. Only the first entry and its first
     * offset are read.
     */
    private SendResult processSendResponse(Message msg, RemotingCommand response) throws TLQBrokerException {

        // 如果返回值不为成功，则抛出异常
        if(CommonHeader.StatusCode.SUCCESS.getNumber() != response.getStatusCode()){
            log.error("Send MsgId:{},Response:{} ==》{}", msg.getMsgId(),response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
            throw new TLQBrokerException(response.getStatusCode(),ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,response.getStatusCode()));
        }

        ClientBroker.CbProducerSendMessageResp messageAck = (ClientBroker.CbProducerSendMessageResp) response.getMessage();
        if (messageAck == null || CollectionUtils.isEmpty(messageAck.getEntriesList())) {
            log.error("MessageAck is null or entries list is empty. RequestId: {}", response.getOpaque());
            return new SendResult(SendStatus.SEND_FAILED,msg.getMsgId());
        }

        // The entry status is checked before the default-value shortcut, so a failed status is
        // never reported as success.
        if(CommonHeader.StatusCode.SUCCESS.getNumber() != messageAck.getEntriesList().get(0).getStatus()){
            log.error("Found failed message in entries list. RequestId: {}", response.getOpaque());
            return new SendResult(SendStatus.SEND_FAILED,msg.getMsgId());
        }else if (messageAck.getEntriesList().size() == 1 && messageAck.getEntriesList().get(0).getSerializedSize() == 0) {
            //只有一条返回信息，且为默认值时，直接返回成功信息
            return new SendResult(SendStatus.SEND_OK, msg.getMsgId());
        }else {
            List<ClientBroker.OffsetMsgId> offsetMsgidList = messageAck.getEntriesList().get(0).getOffsetMsgidList();
            if (!offsetMsgidList.isEmpty()) {
                String offsetMsgId = Long.toHexString(offsetMsgidList.get(0).getRaftTerm()) + "@" + Long.toHexString(offsetMsgidList.get(0).getRaftEntryIndex()) + "@"
                + Integer.toHexString(offsetMsgidList.get(0).getEntryMsgOffset());

                // The result carries the cluster name from the client config together with the
                // offset ID.
                return new SendResult(SendStatus.SEND_OK, msg.getMsgId(),clientConfig.getCluster(),offsetMsgId);
            } else
                return new SendResult(SendStatus.SEND_OK, msg.getMsgId());
        }
    }


    /**
     * Builds a pull request carrying the configured credentials and sends it in the given mode.
     * Only SYNC returns a result; ASYNC returns null and reports through pullCallback.
     */
    public PullResult pullMessage(final String addr, PullMessageRequest requestHeader, final long timeoutMillis
            , final CommunicationMode communicationMode, final PullCallback pullCallback) throws RemotingException, TLQBrokerException, InterruptedException, TLQClientException {
        PullMessageReq commonMessage = MessageUtils.bulidMessage(requestHeader,2034);
        commonMessage.setUsername(clientConfig.getUsername());
        commonMessage.setPassword(clientConfig.getPassword());

        // Version control runs after the credentials are set and before encoding, so its changes
        // end up in the encoded command.
        versionController.versionControl(commonMessage, addr);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);

        // Broker name and topic are set on the command after encoding, so they are not part of the
        // encoded message.
        request.setBrokerName(requestHeader.getBrokerName());
        request.setTopic(requestHeader.getTopic());

        RequestInfo requestInfo = new RequestInfo(addr,commonMessage);
        requestInfo.setTagFilter(requestHeader.getTagFilter());

        request.setRequestInfo(requestInfo);

        switch (communicationMode) {
            case ONEWAY:
                // ONEWAY is not supported for pulls. The assert fires only when assertions are
                // enabled; otherwise null is returned.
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


}
