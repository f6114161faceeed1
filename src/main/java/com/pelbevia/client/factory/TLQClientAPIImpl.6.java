package com.pelbevia.client.factory;

import com.pelbevia.client.common.DomainTopicSet;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.message.MessageServerMsgId;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.body.ScheduleMsgInfo;
import com.pelbevia.client.remoting.body.ScheduleMsgStatistic;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.protocol.RequestInfo;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.protobuf.ByteString;
import com.pelbevia.protobuf.InvalidProtocolBufferException;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class TLQClientAPIImpl {
    private static final Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;

    private final ClientConfig clientConfig;


    // HTP消息查询获取定时消息统计信息
    public AdminResult statisticsScheduledMessage(String addr, String nameSpace, String topic, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.SCHEDULED_MSG_STATISTICS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbQueryScheduledMsgStatisticReq.Builder builder = ClientBroker.CbQueryScheduledMsgStatisticReq.newBuilder();
        builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(1).build());
        if (nameSpace!=null && !"".equals(nameSpace)) {
            // The domain is sent with a trailing NUL byte, and names read back are trimmed; an
            // empty or null namespace leaves the field unset rather than sending a bare
            // terminator.
            builder.setDomain(ByteString.copyFromUtf8(nameSpace + "\0"));
        }
        if (topic!=null && !"".equals(topic)) {
            builder.setTopic(ByteString.copyFromUtf8(topic + "\0"));
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version", 1);
        // Credentials are attached only when a username is configured; with a null username no
        // access properties are sent, even if a password is set.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
                new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                    }
                });
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        // This assert is skipped unless assertions are enabled, so a null response would instead
        // fail with NullPointerException on the next line.
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("statisticsScheduledMessage,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        // A non-success broker status is returned as a failure result rather than thrown; only
        // transport errors and parse errors escape as exceptions.
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("statisticsScheduledMessage from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        List<ScheduleMsgStatistic> list = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        // Every RESPONSE_DATA attribute is parsed and appended, so a response with several such
        // attributes yields their combined statistics; other attribute names are ignored.
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                // A malformed payload throws InvalidProtocolBufferException out of this method
                // instead of producing a failure result.
                ClientBroker.CbQueryScheduledMsgStatisticResp resp = ClientBroker.CbQueryScheduledMsgStatisticResp.parseFrom(htpAttr.getValue());
                List<Broker.BrokerDomainStatistics> statisticsList = resp.getStatisticsList();
                for (Broker.BrokerDomainStatistics statistics : statisticsList) {
                    List<Broker.BrokerTopicStatistics> topicStatisticsList = statistics.getTopicStatisticsList();
                    // One entry is produced per topic, each carrying its parent domain, so a
                    // domain with two topics gives two entries with the same namespace.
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
        // Start and end delivery times and the count are passed to the broker unchecked; no
        // ordering or range is enforced on the client side.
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
        // Messages from every RESPONSE_DATA attribute are collected in order into one list.
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                ClientBroker.CbQueryScheduledMsgDataResp resp = ClientBroker.CbQueryScheduledMsgDataResp.parseFrom(htpAttr.getValue());
                List<ClientBroker.MessageBuffer> messageList = resp.getMessageList();
                for (ClientBroker.MessageBuffer msg : messageList) {
                    ScheduleMsgInfo msgInfo = new ScheduleMsgInfo();
                    byte[] byteArray = msg.getData().toByteArray();
                    ClientBroker.SystemProperties systemAttr = msg.getSystemAttr();
                    msgInfo.setBody(byteArray);
                    msgInfo.setDeliveryTime(systemAttr.getDeliveryTime());
                    // Text fields are decoded as UTF-8 and trimmed to drop padding or the
                    // terminator the broker may append.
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
        MessageServerMsgId buildMessage = new MessageServerMsgId();
        // The command type selects the broker's fetch-by-offset handler; the raft term, entry
        // index and entry offset together locate the one message.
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
        // Unlike the HTP admin calls, the remark logged here is the raw remark from the response,
        // not a text looked up from the status code.
        log.info("queryMsgByServerMsgId,---->broker:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryMsgByServerMsgId from  broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        // A success status is expected to carry a CbFetchMessageByOffsetMsgIdResp; any other
        // message type fails the cast with ClassCastException.
        ClientBroker.CbFetchMessageByOffsetMsgIdResp message = (ClientBroker.CbFetchMessageByOffsetMsgIdResp) response.getMessage();
        assert message != null;
        List<ClientBroker.OffsetMsgIdData> messagesList = message.getMessagesList();
        PullResult pullResult = new PullResult(PullStatus.NO_NEW_MSG);
        if (!messagesList.isEmpty()) {
            ClientBroker.OffsetMsgIdData offsetMsgIdData = messagesList.get(0);
            // Only the first entry is read; a non-zero per-entry status turns the overall success
            // into a failure, and an unknown code falls back to ResponseCode.FAIL.
            if (offsetMsgIdData.getStatusValue() != 0) {
                ResponseCode responseEnum = ResponseCode.getResponseEnum(offsetMsgIdData.getStatusValue());
                return AdminResult.failure(responseEnum == null ? ResponseCode.FAIL : responseEnum);
            }
            pullResult.setTopic(offsetMsgIdData.getTopic().getTopic().toStringUtf8().trim());
            pullResult.setDomain(offsetMsgIdData.getTopic().getDomain().toStringUtf8().trim());
            ClientBroker.ConsumerMessageBuffer messages = offsetMsgIdData.getMessages();
            // The single buffer is wrapped in a list so the shared batch parser can fill
            // pullResult; the status is set to FOUND only after parsing returns.
            parseMessageInfo(Collections.singletonList(messages), pullResult, clientConfig.getAttr2map(), brokerName, new RequestInfo());
            pullResult.setPullStatus(PullStatus.FOUND);
            return AdminResult.success(pullResult);
        }
        // An empty message list is still a success, but with no payload, so callers must not
        // expect a PullResult here.
        return AdminResult.success();
    }

    // getnamesvr 获取许可证信息
    public AdminResult getLicenseInfo(String addr, long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setCommandType(11);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        // The remark is looked up from the status code against the name-server table, not taken
        // from the response.
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, statusCode);
        log.info("getLicenseInfo,---->nameSrv:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("getLicenseInfo from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        Properties p = new Properties();
        ClientNamesvr.CnGetLicenseDataResp license = (ClientNamesvr.CnGetLicenseDataResp) response.getMessage();
        // A success without a license body still yields a success with empty properties; the
        // license type is always reported as standard when a body is present.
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
        // The cast happens before the status check; on a success the body is assumed non-null,
        // otherwise reading the topic list would throw NullPointerException.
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
                DomainTopicSet domainTopic = new DomainTopicSet();
                domainTopic.setDomain(domainTopicSet.getDomain().toStringUtf8().trim());
                // Each domain's topic names are decoded as UTF-8 and trimmed, keeping the order
                // received.
                domainTopic.setTopics(domainTopicSet.getTopicsList().stream().map(bytes -> bytes.toStringUtf8().trim()).collect(Collectors.toList()));
                result.add(domainTopic);
            });
        }
        return AdminResult.success(result);
    }

}
