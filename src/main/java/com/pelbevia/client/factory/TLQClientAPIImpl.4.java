package com.pelbevia.client.factory;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.body.GroupProgress;
import com.pelbevia.client.remoting.body.NsTopicGroups;
import com.pelbevia.client.remoting.body.TopicGroup;
import com.pelbevia.client.remoting.body.TopicNamespace;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

public class TLQClientAPIImpl {
    private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;

    // 白名单管理-查询（query）

    public AdminResult whiteAddrList(String addr, long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_WHITEADDR.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        // Credentials are attached only when a username is configured; with no username the
        // encoder receives null and the request carries no access key or secret.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties() {{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());

        }});
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // The assert only runs with assertions enabled; otherwise a null response fails at the
        // first getter with a NullPointerException.
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info(
                "whiteAddrList.---->BrokerAddr:[{}],[{}]",
                addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));

        // Any status other than SUCCESS is returned as a failure result carrying the broker's code
        // and remark rather than thrown.
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query whiteAddrList from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }
        // With no RESPONSE_DATA attribute the result is an empty string; if several appear, the
        // last one wins.
        String  ipStr = "";
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr :  attrsList) {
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
        // The address is encoded with the platform default charset by getBytes(), not explicitly
        // UTF-8.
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
        // Create alone sets IS_UPDATE_SEC to "1"; query and delete omit it.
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
        // Domain and topic are sent with a trailing NUL character appended, and names read back
        // are trimmed, so the broker side expects NUL-terminated strings.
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
                // A malformed payload makes parseFrom throw InvalidProtocolBufferException out of
                // this method instead of returning a failure result.
                ClientBroker.CbConsumerGroupQueryResp resp = ClientBroker.CbConsumerGroupQueryResp.parseFrom(value);

                List<ByteString> groupList = resp.getGroupList();
                for (ByteString bytes : groupList) {
                    // Each group name becomes its own Properties entry under "groupName", trimmed
                    // of the trailing NUL and whitespace.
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
        // Each topic and namespace pair becomes one Resource in the request; an empty list sends a
        // request with no topics.
        for (TopicNamespace topicNamespace : topicNamespaces) {
            ClientBroker.Resource.Builder resource = ClientBroker.Resource.newBuilder();
            resource.setDomain(ByteString.copyFromUtf8(topicNamespace.getNamespace() + '\0'));
            resource.setTopic(ByteString.copyFromUtf8(topicNamespace.getTopic() + '\0'));
            builder.addTopicList(resource);
        }
        // The same version value goes into the protobuf common header and into the "version"
        // attribute of the request map.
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
                // Entries are grouped by trimmed namespace; entries whose groups are all empty
                // after trimming become null and are filtered out, so a namespace can end up with
                // an empty topic list but is still returned.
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

                // Only the last RESPONSE_DATA attribute decides the result, since each match
                // replaces returnList; map iteration order makes the namespace order unspecified.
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
        // Deleting consumer groups reuses the progress query request message, filled with domain,
        // topic and the NUL-terminated group names.
        ClientBroker.CbConsumerProgressQueryReq.Builder builder = ClientBroker.CbConsumerProgressQueryReq.newBuilder();
        builder.setDomain(ByteString.copyFromUtf8(nameSpace + '\0'));
        builder.setTopic(ByteString.copyFromUtf8(topic + '\0'));
        // An empty group list sends a delete request naming no groups; what the broker does with
        // it is decided there.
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
                // Both bounds come from the response once and apply to every group in the progress
                // list.
                long maxOffset = resp.getMaxOffset().getConsumequeueOffset();
                long minOffset = resp.getMinOffset().getConsumequeueOffset();
                List<ClientBroker.GroupProgress> progressListList = resp.getProgressListList();

                for (ClientBroker.GroupProgress groupProgress : progressListList) {
                    String groupName = groupProgress.getGroup().toStringUtf8().trim();
                    long offset = groupProgress.getOffset().getConsumequeueOffset();
                    // The per-group status code is passed through as the "groupCode" string
                    // without being checked here.
                    int groupCode = groupProgress.getStatusCode();
                    returnList.add(new Properties() {{
                        setProperty(CommonHeader.HtpAttrType.CONSUMER_GROUP_NAME.name(),groupName);
                        setProperty("groupCode",String.valueOf(groupCode));
                        // A recorded offset of -1 is reported as "-1" unchanged; any other offset
                        // is raised to at least minOffset, so a group that fell behind the
                        // earliest retained message shows minOffset rather than a stale position.
                        setProperty(CommonHeader.HtpAttrType.CONSUMER_GROUP_OFFSET.name(),offset == -1 ? "-1" : String.valueOf(Math.max(offset, minOffset)));
                        setProperty("minOffset",String.valueOf(minOffset));
                        // If either bound is -1 the queue has no known range, so the total is
                        // reported as 0 instead of a difference involving -1.
                        if (maxOffset == -1 || minOffset == -1){
                            setProperty("msgTotalNum",String.valueOf(0));
                        }else{
                            // Offsets are inclusive on both ends, so the count is max - min + 1;
                            // for example min 10 and max 19 give 10 messages.
                            long msgTotalNum = maxOffset - minOffset;
                            setProperty("msgTotalNum",String.valueOf(msgTotalNum + 1));
                        }
                        // Consumed count is offset + 1 - minOffset, clamped at zero; offset 14
                        // with min 10 gives 5, while offset -1 or one below min would give a
                        // negative value and becomes 0. This uses the raw offset, not the raised
                        // value shown above.
                        long num = offset + 1 -minOffset;
                        long consumerMsgNum = num < 0 ? 0 : num;
                        setProperty("consumerMsgNum",String.valueOf(consumerMsgNum));
                    }});

                }

            }
        }
        return AdminResult.success(returnList);
    }
}
