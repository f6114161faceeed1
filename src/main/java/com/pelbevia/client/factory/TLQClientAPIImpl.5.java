package com.pelbevia.client.factory;

import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.body.GroupProgress;
import com.pelbevia.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.client.remoting.body.MsgTopicInfo;
import com.pelbevia.client.remoting.body.NsTopicGroupProgress;
import com.pelbevia.client.remoting.body.NsTopicGroups;
import com.pelbevia.client.remoting.body.TopicGroup;
import com.pelbevia.client.remoting.body.TopicGroupProgress;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.protobuf.ByteString;
import com.pelbevia.protobuf.InvalidProtocolBufferException;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Admin client for a broker: each method packs a protobuf request into named attributes, sends it
 * synchronously and maps a non-success status code to AdminResult.failure carrying the code and
 * remark.
 */
public class TLQClientAPIImpl {
    private static final Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;

    /**
     * Queries consumption progress for each namespace/topic/group triple in nsTopic. An empty
     * nsTopic sends a request with no domains. A failing broker status returns a failure result
     * instead of throwing; exceptions are thrown only for transport problems, interruption or an
     * unparsable response body.
     */
    public AdminResult queryConsumerGroupProgress(String addr, List<NsTopicGroups> nsTopic,
            long timeoutMillis)throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        ClientBroker.CbConsumerProgressQueryReq.Builder builder = ClientBroker.CbConsumerProgressQueryReq.newBuilder();
        for (NsTopicGroups nsTopicGroups : nsTopic) {
            ClientBroker.ProgressDomain.Builder progressDomain = ClientBroker.ProgressDomain.newBuilder();
            String nameSpace = nsTopicGroups.getNamespace();
            // Every name sent to the broker carries a trailing NUL character. Names read back from
            // responses are passed through trim(), which also removes that NUL.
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
        // The same version number goes into the protobuf common header and into the separate
        // "version" attribute.
        int verConsumerGroupProgressValue = 1;
        builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(verConsumerGroupProgressValue).build());
        ClientBroker.CbConsumerProgressQueryReq req = builder.build();
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), req.toByteArray());
        pro.put("version", verConsumerGroupProgressValue);

        // Credentials are attached only when a username is configured. With a username set, the
        // password is put alongside it, and Properties.put throws a NullPointerException if the
        // password is null.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro,
            clientConfig.getUsername() == null ? null : new Properties() {
                {
                    this.put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                    this.put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
                }
            });



        RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);

        // The assert only runs when assertions are enabled. Otherwise a null response fails on the
        // next line with a NullPointerException.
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
        // Only attributes named RESPONSE_DATA are parsed, and each one appends its domains to the
        // list. A successful response with no such attribute yields an empty list.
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
                        // Both offsets are inclusive positions, so the count is max - min + 1.
                        // Example: min 3, max 7 gives 5 messages. If either side is -1 the topic
                        // is reported as holding 0 messages.
                        if (maxOffset != -1 && minOffset != -1) {
                            long msgTotalNum = maxOffset - minOffset;
                            topicGroupProgress.setMsgTotalNum(msgTotalNum + 1);
                        } else {
                            topicGroupProgress.setMsgTotalNum(0L);
                        }
                        List<GroupProgress> groupProgressList = new ArrayList<>();
                        // The lambda can read minOffset because that variable is effectively final
                        // within each topic iteration.
                        progressTopicResp.getGroupList().forEach(group -> {
                            GroupProgress groupProgress = new GroupProgress();
                            String groupName = group.getGroup().toStringUtf8().trim();
                            int groupCode = group.getStatusCode();
                            long consumerOffset = group.getOffset().getConsumequeueOffset();
                            groupProgress.setGroupName(groupName);
                            groupProgress.setStatusCode(groupCode);
                            // A consumer offset of -1 is passed through unchanged; any other
                            // offset below minOffset is raised to minOffset, so the reported
                            // offset never points before the first retained message.
                            groupProgress.setConsumerOffset(consumerOffset == -1 ? -1 : Math.max(consumerOffset, minOffset));
                            // Messages consumed so far, counted from minOffset. Example: minOffset
                            // 10, consumerOffset 14 gives 14 + 1 - 10 = 5. A consumer offset of -1
                            // with minOffset 0 gives 0, and any result below zero is clamped to 0.
                            long num = consumerOffset + 1 - minOffset < 0 ? 0 : consumerOffset + 1 - minOffset;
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

    /**
     * Resets one group's position on one topic, either to the topic's minimum or to its maximum
     * offset.
     */
    public AdminResult resetConsumerOffset(String addr, String topic, String nameSpace, String groupName,
            long offset, long timeoutMillis)throws RemotingException, InterruptedException{
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.CONSUMER_GROUP_PROGRESS.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());

        ClientBroker.CbConsumerProgressResetReq.Builder builder = ClientBroker.CbConsumerProgressResetReq.newBuilder();
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + "\0"));
        builder.setTopic(ByteString.copyFromUtf8(topic + "\0"));
        builder.setGroup(ByteString.copyFromUtf8(groupName + "\0"));
        // an offset of 0 resets to the minimum offset, anything else to the maximum
        builder.setType(offset == 0? ClientBroker.GROUP_PROGRESS_RESET_TYPE.MIN_OFFSET :
            ClientBroker.GROUP_PROGRESS_RESET_TYPE.MAX_OFFSET);
        // The reset is always sent as forced.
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

    /**
     * Sends every entry of properties as a name/value pair. Each key is cast to String, so a
     * non-String key throws a ClassCastException. getProperty returns null for a non-String value,
     * and copyFromUtf8 then fails on that null.
     */
    public AdminResult updateBrokerConfig(String addr, Properties properties, long timeoutMillis)
            throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.BROKER_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());

        ClientBroker.CBUpdateBrokerPrivateConfigReq.Builder builder = ClientBroker.CBUpdateBrokerPrivateConfigReq.newBuilder();
        Enumeration<Object> keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String property = properties.getProperty(key);
            ClientBroker.ConfigInfo.Builder config = ClientBroker.ConfigInfo.newBuilder();
            config.setConfigName(key);
            config.setConfigValue(ByteString.copyFromUtf8(property));
            builder.addConfigInfo(config);
        }
        ClientBroker.CBUpdateBrokerPrivateConfigReq req = builder.build();
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), req.toByteArray());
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
        // This log line shows the remark, where the other methods log the mapped status text.
        log.info("updateBrokerConfig,---->BrokerAddr:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("update brokerConfig [{}] exception {}", addr,
                "Error codes :" + statusCode + "\uff0cException :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        return AdminResult.success();
    }

    /**
     * Returns the broker's config as Properties, with each value trimmed. If several RESPONSE_DATA
     * attributes carry the same name, the later value wins.
     */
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
                    // Properties.put throws if the config name is null.
                    p.put(configName, configValue);
                }
            }
        }
        return AdminResult.success(p);
    }

    /**
     * Returns total message counts, plus domain-level and per-topic counts when a namespace or
     * topics are given.
     */
    public AdminResult statisticsMessage(String addr, String nameSpace, List<String> topic, long timeoutMillis,
                                         Integer version) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.MESSAGE_COUNT.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        ClientBroker.CbMsgStatisticReq.Builder builder = ClientBroker.CbMsgStatisticReq.newBuilder();
        // A null version leaves the common header unset. The null is still put into the "version"
        // attribute below.
        if (version != null) {
            builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(version).build());
        }
        // Without a namespace no domain is added, so any topics given are not sent. Topics are
        // only sent as part of a domain.
        if (nameSpace != null && !"".equals(nameSpace)) {
            ClientBroker.CbDomainStatisticReq.Builder topicConfig = ClientBroker.CbDomainStatisticReq.newBuilder();
            topicConfig.setDomain(ByteString.copyFromUtf8(nameSpace + '\0'));

            if (topic != null && !topic.isEmpty()) {
                for (String str : topic) {
                    topicConfig.addTopic(ByteString.copyFromUtf8(str + '\0'));
                }
            }
            builder.addDomain(topicConfig);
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
                msgStatisticInfo.setTotalMsgNum(resp.getTotalMsgNum());
                // This is true when a namespace or a topic list was given. Only a non-empty
                // namespace adds a domain to the request, so a topic list sent without a namespace
                // still reads domain 0 here, and getDomain(0) throws if the response holds no
                // domain.
                if (nameSpace != null && !"".equals(nameSpace) || topic != null && !topic.isEmpty()) {
                    List<MsgTopicInfo> list = new ArrayList<>();
                    // Only the first domain is read, matching the single domain this request can
                    // add.
                    ClientBroker.CbDomainStatisticResp domain = resp.getDomain(0);
                    long domainMsgNum = domain.getDomainMsgNum();
                    msgStatisticInfo.setDomainMsgNum(domainMsgNum);
                    if (topic != null && !topic.isEmpty()) {
                        List<ClientBroker.CbTopicStatisticResp> topicList = domain.getTopicList();
                        for (ClientBroker.CbTopicStatisticResp cbTopicStatisticResp : topicList) {
                            String stringUtf8 = cbTopicStatisticResp.getTopicName().toStringUtf8().trim();
                            long msgNum = cbTopicStatisticResp.getMsgNum();
                            MessageOffset minOffset = new MessageOffset(cbTopicStatisticResp.getMinOffset().getConsumequeueOffset(),
                                cbTopicStatisticResp.getMinOffset().getRaftEntryIndex());
                            MessageOffset maxOffset = new MessageOffset(cbTopicStatisticResp.getMaxOffset().getConsumequeueOffset(),
                                cbTopicStatisticResp.getMaxOffset().getRaftEntryIndex());
                            log.info(stringUtf8 + " msgNum:" + msgNum + " minOffset:"
                                + minOffset.getConsumequeueOffset() + " maxOffset:" + maxOffset.getConsumequeueOffset());
                            MsgTopicInfo msgInfo;
                            // a domain message count of -1 marks the topic counts as unavailable
                            if (domainMsgNum == -1) {
                                // This entry carries only the name and -1, with no offsets.
                                msgInfo = new MsgTopicInfo(stringUtf8, -1L);
                            } else {
                                msgInfo = new MsgTopicInfo(stringUtf8, msgNum, minOffset, maxOffset);
                            }
                            list.add(msgInfo);
                        }
                        msgStatisticInfo.setMsgTopicInfos(list);
                        // With topics requested, the loop keeps scanning the remaining attributes,
                        // so a later RESPONSE_DATA attribute overwrites the totals and the topic
                        // list. In every other case the first RESPONSE_DATA attribute ends the
                        // scan.
                        continue;
                    }
                }
                break;
            }
        }

        return AdminResult.success(msgStatisticInfo);
    }

}
