package com.pelbevia.client.factory;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullFileCallback;
import com.pelbevia.client.consumer.PullFileResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.common.DownloadRequest;
import com.pelbevia.client.consumer.common.DownloadResponse;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.DownloadFileRequest;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.remoting.BaseInvokeCallback;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.RemotingSerializable;
import com.pelbevia.client.remoting.ResponseFuture;
import com.pelbevia.client.remoting.common.SystemProperties;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingCommandException;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.protocol.RequestInfo;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.commons.collections.CollectionUtils;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TLQClientAPIImpl {

  private static final Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

  private final RemotingClient remotingClient;

  private final ClientConfig clientConfig;

  @Deprecated
  public PullFileResult pullFileMessage(final String addr,
                                        final PullMessageRequest pullMessageRequest,
                                        final long timeoutMillis,
                                        final CommunicationMode communicationMode,
                                        final PullFileCallback pullFileCallback)
          throws RemotingException, TLQBrokerException, InterruptedException {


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
        RemotingCommand response = responseFuture.getResponseCommand();
        if (response != null) {
          log.debug(
              "pullMessage Async RequestId:[{}]，Broker:[{}]，Topic:[{}]，Group:[{}]----> [{}][{}]",
              request.getOpaque(), addr, request.getTopic(), request.getRequestInfo().getGroup(),
              response.getStatusCode(), response.getRemark());
          try {

            PullResult pullResult = processPullResponse(response, request);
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
    if (ResponseCode.SUCCESS.getStateCode() == response.getStatusCode()) {
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      ClientBroker.CbConsumerPullMsgResp pushMsg = (ClientBroker.CbConsumerPullMsgResp) response.getMessage();
      if (pushMsg == null) {
        throw new TLQBrokerException(0,
            "The body of the response to the pull buff message is empty");
      }
      // parse the message-info when the messages are found.
      log.info("requestId;{},msg size:{}", request.getOpaque(), pushMsg.getMessagesList().size());

      if (pushMsg.getMessagesList().size() > 0) {
        pullResult.setPullStatus(PullStatus.FOUND);
        pullResult.setStatueCode(response.getStatusCode());
        pullResult.setTopic(request.getTopic());
        String brokerName = request.getBrokerName();
        parseMessageInfo(pushMsg.getMessagesList(), pullResult, clientConfig.getAttr2map(), brokerName ,request.getRequestInfo());
      }
      pullResult.setRequestId(request.getOpaque());
      pullResult.setMinConsumeOffset(new MessageOffset(pushMsg.getTopicMinOffset().getConsumequeueOffset(),
              pushMsg.getTopicMinOffset().getRaftEntryIndex()));
      pullResult.setMaxConsumeOffset(new MessageOffset(pushMsg.getTopicMaxOffset().getConsumequeueOffset(),
              pushMsg.getTopicMaxOffset().getRaftEntryIndex()));
      pullResult.setMinConsumeQueueOffset(pushMsg.getTopicMinOffset().getConsumequeueOffset());
      pullResult.setMaxConsumeQueueOffset(pushMsg.getTopicMaxOffset().getConsumequeueOffset());
      pullResult.setConsumeHistoryOffset(pullResult.getMaxBatchConsumeOffset().getConsumequeueOffset());
      return pullResult;
    } else if ((ResponseCode.CB_INVALID_PARAMETER.getStateCode() == response.getStatusCode()) || ((2025 == response.getCommandType()))) {
      // Illegal request parameter or command type 2025: no new message
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      return pullResult;
    } else if (CommonHeader.StatusCode.CB_MESSAGE_NOT_FOUND.getNumber() == response.getStatusCode()) {
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      return pullResult;
    } else if ((CommonHeader.StatusCode.CB_PUSH_MSG_RSP_NO_MSG.getNumber() == response.getStatusCode())
            || (CommonHeader.StatusCode.CB_PUSH_MSG_RSP_HAS_MSG.getNumber() == response.getStatusCode())
            || (CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber() == response.getStatusCode())
            || (450 == response.getStatusCode())) {
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      return pullResult;
    } else if ((CommonHeader.StatusCode.CB_MSG_OFFSET_OVERFLOW.getNumber() == response.getStatusCode())
            || (CommonHeader.StatusCode.CB_MSG_REACHED_TOPIC_END.getNumber() == response.getStatusCode())) {
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      return pullResult;
    } else if (CommonHeader.StatusCode.CB_MSG_DELETE.getNumber() == response.getStatusCode()) {
      ClientBroker.CbConsumerPullMsgResp pushMsg = (ClientBroker.CbConsumerPullMsgResp) response.getMessage();
      PullStatus pullStatus = PullStatus.MSG_DELETED;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      pullResult.setMinConsumeOffset(new MessageOffset(pushMsg.getTopicMinOffset().getConsumequeueOffset(),
              pushMsg.getTopicMinOffset().getRaftEntryIndex()));
      pullResult.setMaxConsumeOffset(new MessageOffset(pushMsg.getTopicMaxOffset().getConsumequeueOffset(),
              pushMsg.getTopicMaxOffset().getRaftEntryIndex()));
      return pullResult;
    } else if (CommonHeader.StatusCode.CB_MSG_WAITACK.getNumber() == response.getStatusCode()) {
      log.warn("[{}]:[{}]",
              response.getStatusCode(),
              ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode())
      );
      PullStatus pullStatus = PullStatus.NO_NEW_MSG;
      PullResult pullResult = new PullResult(pullStatus);
      pullResult.setStatueCode(response.getStatusCode());
      return pullResult;
    } else {
      log.error("Pull requestId:{},Response:{} ==>{}", request.getOpaque(), response.getStatusCode(),
              response.getRemark() == null ? ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()) : response.getRemark());
      throw new TLQBrokerException(response.getStatusCode(),
              response.getRemark() == null ? ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, response.getStatusCode()) : response.getRemark());
    }
  }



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

    long maxOffset = 0;
    long maxRaftEntryIndex = 0;

    StringBuffer sb = new StringBuffer(requestInfo.getGroup() + "_" + pullResult.getTopic() + "_" + brokerName + "_");

    int length = sb.length();

    List<MessageOffset> notFilterOffset = new ArrayList<>();

    for (ClientBroker.ConsumerMessageBuffer messageBuffer : bufferList) {
      MessageExt messageExt = new MessageExt();

      MessageOffset messageOffset = new MessageOffset(messageBuffer.getOffset().getConsumequeueOffset(), messageBuffer.getOffset().getRaftEntryIndex());
      // 构建 msgId 信息
      sb.setLength(length);
      messageExt.setMsgidOffset(sb.append(messageOffset).toString());

      // 设置 offset 信息
      messageExt.setOffset(messageOffset);

      // 设置 consumequeue offset
      messageExt.setCommitLogOffset(messageBuffer.getOffset().getConsumequeueOffset());

      // 设置 offsetMsgId
      if (null != messageBuffer.getOffsetMsgid()) {
        String offsetMsgId = Long.toHexString(messageBuffer.getOffsetMsgid().getRaftTerm()) + "@"
            + Long.toHexString(messageBuffer.getOffsetMsgid().getRaftEntryIndex()) + "@"
            + Integer.toHexString(messageBuffer.getOffsetMsgid().getEntryMsgOffset());
        messageExt.setOffsetMsgId(offsetMsgId);
      }

      if (messageOffset.getConsumequeueOffset() >= maxOffset) {
        maxOffset = messageOffset.getConsumequeueOffset();
        maxRaftEntryIndex = messageOffset.getRaftEntryIndex();
      }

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

      messageExtList.add(messageExt);
    }

    pullResult.setMaxBatchConsumeOffset(new MessageOffset(maxOffset, maxRaftEntryIndex));
    pullResult.setMsgFoundList(messageExtList);
    // 非预期tag消息根据偏移量提交ack
    if (!notFilterOffset.isEmpty()) {
      try {
        submitConsumerAck(
                requestInfo.getAddr(),
                pullResult.buildAck(notFilterOffset, requestInfo),
                null,
                clientConfig.getConnectTimeoutMills());
      } catch (RemotingException | TLQBrokerException | InterruptedException | TLQClientException e) {
        log.error("Failed msg ack without tag filtering", e);
      }
    }
  }

  private static boolean matchFilterTag(List<String> tagFilter, String tag) {
    if (UtilAll.isBlank(tag)) {
      return false;
    }

    return tagFilter.stream().anyMatch(tagRule -> {
      try {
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
      if (pullResult.getMsgFoundList().isEmpty()) {
        final long costTime = System.currentTimeMillis() - beginStartTime;
        //剩余时间大于已耗时间时，重试拉取消息
        final long remainingTime = timeoutMillis - costTime;
        if(remainingTime > costTime){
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

    RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);

    if (response == null) {
      throw new TLQBrokerException(0,
              "The pull file message response is empty");
    }

    log.info("RequestId:[{}]，Broker:[{}]-----> [{}] ", request.getOpaque(),
            addr,response.getRemark());

    return this.processPullFileResponse(response);
  }

}
