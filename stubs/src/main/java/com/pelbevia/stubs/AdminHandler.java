// Stand-in for the name server and broker (not product code): the broker's admin command (2100).
package com.pelbevia.stubs;

import com.google.protobuf.ByteString;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.TopicConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.pelbevia.stubs.StubServer.body;
import static com.pelbevia.stubs.StubServer.reply;
import static com.pelbevia.stubs.StubStore.bs;
import static com.pelbevia.stubs.StubStore.str;

/**
 * Admin role (cmd 2100): the request's attrs name the ADMIN_CODE and ADMIN_OPERATION, REQUEST_DATA
 * holds the serialized request proto; a query answers with one attr named RESPONSE_DATA (no NUL).
 * Every answer carries an HtpAdminCmdResp whose header version is 1 (not an HTP 2.0.2 broker).
 */
class AdminHandler {
    private static final String RESPONSE_DATA = CommonHeader.HtpAttrType.RESPONSE_DATA.name();

    private final StubServer server;
    private final StubStore store;
    private final BrokerHandler broker;

    AdminHandler(StubServer server, BrokerHandler broker) {
        this.server = server;
        this.store = server.store;
        this.broker = broker;
    }

    /** A failure answer of an admin request. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final ByteString data;

        Failure(int status, String remark) {
            this(status, remark, null);
        }

        Failure(int status, String remark, ByteString data) {
            super(remark);
            this.status = status;
            this.data = data;
        }
    }

    private static Failure failure(ResponseCode code, String remark) {
        return new Failure(code.getStateCode(), remark);
    }

    private static Failure topicNotExist(String namespace, String topic) {
        return new Failure(CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber(), "topic [" + namespace + "/" + topic + "] not exist");
    }

    RemotingCommand handle(RemotingCommand request) throws Exception {
        HtpAdmin.HtpAdminCmdReq req = HtpAdmin.HtpAdminCmdReq.parseFrom(body(request));
        Map<String, ByteString> attrs = new HashMap<>();
        for (CommonHeader.HtpAttr attr : req.getAttrsList()) {
            attrs.put(str(attr.getName()), attr.getValue());
        }
        String code = attrs.containsKey(CommonHeader.HtpAttrType.ADMIN_CODE.name())
                ? str(attrs.get(CommonHeader.HtpAttrType.ADMIN_CODE.name())) : "";
        String op = attrs.containsKey(CommonHeader.HtpAttrType.ADMIN_OPERATION.name())
                ? str(attrs.get(CommonHeader.HtpAttrType.ADMIN_OPERATION.name())) : "";
        ByteString data = attrs.containsKey(CommonHeader.HtpAttrType.REQUEST_DATA.name())
                ? attrs.get(CommonHeader.HtpAttrType.REQUEST_DATA.name()) : ByteString.EMPTY;
        int optVersion = attrs.containsKey("OPTVERSION") ? parseInt(str(attrs.get("OPTVERSION"))) : req.getCommonHeader().getVersion();
        HtpAdmin.HtpAdminCmdResp.Builder resp = HtpAdmin.HtpAdminCmdResp.newBuilder()
                .setCommonHeader(CommonHeader.Common.newBuilder().setVersion(1));
        try {
            ByteString result = execute(code, op, data, optVersion);
            if (result != null) {
                resp.addAttrs(CommonHeader.HtpAttr.newBuilder().setName(ByteString.copyFromUtf8(RESPONSE_DATA)).setValue(result));
            }
            return reply(request, ResponseCode.SUCCESS.getStateCode(), null, resp.build());
        } catch (Failure failure) {
            if (failure.data != null) {
                resp.addAttrs(CommonHeader.HtpAttr.newBuilder().setName(ByteString.copyFromUtf8(RESPONSE_DATA)).setValue(failure.data));
            }
            return reply(request, failure.status, failure.getMessage(), resp.build());
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private ByteString execute(String code, String op, ByteString data, int optVersion) throws Exception {
        switch (code + "/" + op) {
            case "TOPIC_CONFIG/CREATE_OP":
                return createTopics(Broker.bn_topic_config_proto_data.parseFrom(data));
            case "TOPIC_CONFIG/DELETE_OP":
                return deleteTopics(Broker.bn_topic_config_proto_data.parseFrom(data));
            case "TOPIC_CONFIG/QUERY_OP":
                return queryTopics(Broker.bn_topic_config_proto_data.parseFrom(data));
            case "DOMAIN_CONFIG/CREATE_OP":
                return createNamespaces(Broker.bn_domain_config_proto_data.parseFrom(data));
            case "DOMAIN_CONFIG/DELETE_OP":
                return deleteNamespaces(Broker.bn_domain_config_proto_data.parseFrom(data));
            case "DOMAIN_CONFIG/QUERY_OP": {
                Broker.bn_domain_config_proto_data.Builder resp = Broker.bn_domain_config_proto_data.newBuilder();
                for (String namespace : store.namespaces.keySet()) {
                    resp.addDomainConfigs(Broker.htp_domain_config.newBuilder().setDomainName(bs(namespace)));
                }
                return resp.build().toByteString();
            }
            case "ACL_ACCOUNT/QUERY_OP": {
                CommonHeader.HtpObjList.Builder resp = CommonHeader.HtpObjList.newBuilder();
                for (Broker.BrokerAclAccount account : store.accounts.values()) {
                    resp.addObjs(account.toByteString());
                }
                return resp.build().toByteString();
            }
            case "ACL_ACCOUNT/CREATE_OP":
                return saveAccount(Broker.BrokerAclAccount.parseFrom(data), true, optVersion);
            case "ACL_ACCOUNT/UPDATE_OP":
                return saveAccount(Broker.BrokerAclAccount.parseFrom(data), false, optVersion);
            case "ACL_ACCOUNT/DELETE_OP":
                return deleteAccounts(CommonHeader.HtpObjList.parseFrom(data));
            case "ACL_WHITEADDR/QUERY_OP":
                return ByteString.copyFromUtf8(String.join(",", store.whiteAddrs));
            case "ACL_WHITEADDR/CREATE_OP":
            case "ACL_WHITEADDR/DELETE_OP":
                return whiteAddrs(new String(data.toByteArray(), StandardCharsets.UTF_8), op.startsWith("CREATE"));
            case "CONSUMER_GROUP/QUERY_OP":
                return queryGroups(ClientBroker.CbConsumerGroupQueryReq.parseFrom(data));
            case "CONSUMER_GROUP/DELETE_OP":
                return deleteGroups(ClientBroker.CbConsumerProgressQueryReq.parseFrom(data));
            case "CONSUMER_GROUP_PROGRESS/QUERY_OP":
                return queryProgress(ClientBroker.CbConsumerProgressQueryReq.parseFrom(data));
            case "CONSUMER_GROUP_PROGRESS/UPDATE_OP":
                return resetOffset(ClientBroker.CbConsumerProgressResetReq.parseFrom(data));
            case "BROKER_CONFIG/QUERY_OP": {
                ClientBroker.CBGetBrokerPrivateConfigRsp.Builder resp = ClientBroker.CBGetBrokerPrivateConfigRsp.newBuilder();
                for (Map.Entry<String, String> entry : store.brokerConfig.entrySet()) {
                    resp.addConfigInfo(ClientBroker.ConfigInfo.newBuilder().setConfigName(entry.getKey()).setConfigValue(bs(entry.getValue())));
                }
                return resp.build().toByteString();
            }
            case "BROKER_CONFIG/UPDATE_OP":
                return updateConfig(ClientBroker.CBUpdateBrokerPrivateConfigReq.parseFrom(data));
            case "MESSAGE_COUNT/QUERY_OP":
                return messageCount(ClientBroker.CbMsgStatisticReq.parseFrom(data));
            case "SCHEDULED_MSG_STATISTICS/QUERY_OP":
                return scheduledStatistics(ClientBroker.CbQueryScheduledMsgStatisticReq.parseFrom(data));
            case "SCHEDULED_MSG_DATA/QUERY_OP":
                return scheduledData(ClientBroker.CbQueryScheduledMsgDataReq.parseFrom(data));
            case "BROKER_RESOURCES/QUERY_OP":
                return ProcessStats.collect(server).toByteString();
            case "GROUP_FILTER_RULE/CREATE_OP":
                return createRules(ClientBroker.CbGroupFilterRuleReq.parseFrom(data));
            case "GROUP_FILTER_RULE/QUERY_OP":
                return queryRules(ClientBroker.CbGroupFilterRuleReq.parseFrom(data));
            case "GROUP_FILTER_RULE/DELETE_OP":
                return deleteRules(ClientBroker.CbGroupFilterRuleReq.parseFrom(data));
            default:
                throw failure(ResponseCode.CB_INVALID_PARAMETER, "unknown admin request " + code + "/" + op);
        }
    }

    private Map<String, StubStore.TopicData> namespace(String namespace) throws Failure {
        Map<String, StubStore.TopicData> topics = store.namespaces.get(namespace);
        if (topics == null) {
            throw failure(ResponseCode.CB_NAMESPACE_NOT_EXIST, "namespace [" + namespace + "] not exist");
        }
        return topics;
    }

    private ByteString createTopics(Broker.bn_topic_config_proto_data req) throws Failure {
        for (Broker.htp_domain_config domain : req.getDomainConfigsList()) {
            String namespace = str(domain.getDomainName());
            Map<String, StubStore.TopicData> topics = namespace(namespace);
            for (TopicConfig.HtpTopicConfig topic : domain.getTopicConfigsList()) {
                if (topics.containsKey(str(topic.getName()))) {
                    throw failure(ResponseCode.CB_TOPIC_EXIST, "topic [" + namespace + "/" + str(topic.getName()) + "] already exists");
                }
            }
        }
        for (Broker.htp_domain_config domain : req.getDomainConfigsList()) {
            for (TopicConfig.HtpTopicConfig topic : domain.getTopicConfigsList()) {
                store.createTopic(str(domain.getDomainName()), str(topic.getName()));
            }
        }
        return null;
    }

    private ByteString deleteTopics(Broker.bn_topic_config_proto_data req) throws Failure {
        for (Broker.htp_domain_config domain : req.getDomainConfigsList()) {
            String namespace = str(domain.getDomainName());
            Map<String, StubStore.TopicData> topics = namespace(namespace);
            for (TopicConfig.HtpTopicConfig topic : domain.getTopicConfigsList()) {
                if (!topics.containsKey(str(topic.getName()))) {
                    throw topicNotExist(namespace, str(topic.getName()));
                }
            }
        }
        for (Broker.htp_domain_config domain : req.getDomainConfigsList()) {
            for (TopicConfig.HtpTopicConfig topic : domain.getTopicConfigsList()) {
                dropTopic(store.namespaces.get(str(domain.getDomainName())).remove(str(topic.getName())));
            }
        }
        return null;
    }

    private void dropTopic(StubStore.TopicData data) {
        if (data != null) {
            for (StubStore.StoredMessage message : data.messages) {
                store.byMsgId.remove(message.msgIdKey());
            }
        }
    }

    private ByteString queryTopics(Broker.bn_topic_config_proto_data req) throws Failure {
        List<String> namespaces = new ArrayList<>();
        for (Broker.htp_domain_config domain : req.getDomainConfigsList()) {
            namespace(str(domain.getDomainName()));
            namespaces.add(str(domain.getDomainName()));
        }
        if (namespaces.isEmpty()) {
            namespaces.addAll(store.namespaces.keySet());
        }
        Broker.bn_topic_config_proto_data.Builder resp = Broker.bn_topic_config_proto_data.newBuilder();
        for (String namespace : namespaces) {
            Broker.htp_domain_config.Builder domain = Broker.htp_domain_config.newBuilder().setDomainName(bs(namespace));
            for (String topic : store.namespaces.get(namespace).keySet()) {
                domain.addTopicConfigs(TopicConfig.HtpTopicConfig.newBuilder().setName(bs(topic)));
            }
            resp.addDomainConfigs(domain);
        }
        return resp.build().toByteString();
    }

    private ByteString createNamespaces(Broker.bn_domain_config_proto_data req) throws Failure {
        for (Broker.htp_domain_config domain : req.getDomainConfigsList()) {
            if (store.namespaces.containsKey(str(domain.getDomainName()))) {
                throw failure(ResponseCode.CB_NAMESPACE_EXIST, "namespace [" + str(domain.getDomainName()) + "] already exists");
            }
        }
        for (Broker.htp_domain_config domain : req.getDomainConfigsList()) {
            store.namespaces.put(str(domain.getDomainName()), new TreeMap<String, StubStore.TopicData>());
        }
        return null;
    }

    private ByteString deleteNamespaces(Broker.bn_domain_config_proto_data req) throws Failure {
        for (Broker.htp_domain_config domain : req.getDomainConfigsList()) {
            namespace(str(domain.getDomainName()));
        }
        for (Broker.htp_domain_config domain : req.getDomainConfigsList()) {
            for (StubStore.TopicData data : store.namespaces.remove(str(domain.getDomainName())).values()) {
                dropTopic(data);
            }
        }
        return null;
    }

    private ByteString saveAccount(Broker.BrokerAclAccount account, boolean create, int optVersion) throws Failure {
        String key = str(account.getAccessKey());
        Broker.BrokerAclAccount existing = store.accounts.get(key);
        if (key.isEmpty() || str(account.getSecretKey()).isEmpty()) {
            throw failure(ResponseCode.CB_INVALID_PARAMETER, "account name and secret must not be empty");
        }
        if (create && existing != null) {
            throw failure(ResponseCode.CB_ACCOUNT_EXIST, "account [" + key + "] already exists");
        }
        if (!create && existing == null) {
            throw failure(ResponseCode.CB_ACCOUNT_NOT_EXIST, "account [" + key + "] not exist");
        }
        Broker.BrokerAclAccount.Builder saved;
        if (create || optVersion >= 2) {
            saved = account.toBuilder();
        } else {
            saved = existing.toBuilder().setSecretKey(account.getSecretKey());
        }
        while (saved.getRateDataCount() < 2) {
            saved.addRateData(0L);
        }
        store.accounts.put(key, saved.build());
        return null;
    }

    private ByteString deleteAccounts(CommonHeader.HtpObjList req) throws Failure {
        for (ByteString name : req.getObjsList()) {
            if (!store.accounts.containsKey(str(name))) {
                throw failure(ResponseCode.CB_ACCOUNT_NOT_EXIST, "account [" + str(name) + "] not exist");
            }
        }
        for (ByteString name : req.getObjsList()) {
            store.accounts.remove(str(name));
        }
        return null;
    }

    private ByteString whiteAddrs(String text, boolean create) throws Failure {
        List<String> addrs = new ArrayList<>();
        for (String addr : text.replace("\0", "").split("[,;\\s]+")) {
            if (!addr.isEmpty()) {
                addrs.add(addr);
            }
        }
        if (addrs.isEmpty()) {
            throw failure(ResponseCode.CB_INVALID_PARAMETER, "no white address given");
        }
        if (create) {
            store.whiteAddrs.addAll(addrs);
            return null;
        }
        if (!store.whiteAddrs.containsAll(addrs)) {
            throw failure(ResponseCode.CB_INVALID_PARAMETER, "white address " + addrs + " not exist");
        }
        store.whiteAddrs.removeAll(addrs);
        return null;
    }

    private ByteString queryGroups(ClientBroker.CbConsumerGroupQueryReq req) throws Failure {
        ClientBroker.CbConsumerGroupQueryResp.Builder resp = ClientBroker.CbConsumerGroupQueryResp.newBuilder();
        if (req.getTopicListCount() > 0) {
            for (ClientBroker.Resource resource : req.getTopicListList()) {
                String namespace = str(resource.getDomain());
                String topic = str(resource.getTopic());
                ClientBroker.GroupQueryResp.Builder entry = ClientBroker.GroupQueryResp.newBuilder()
                        .setTopic(ClientBroker.Resource.newBuilder().setDomain(bs(namespace)).setTopic(bs(topic)));
                StubStore.TopicData data = store.topic(namespace, topic);
                if (data != null) {
                    for (String group : store.groupsOf(data)) {
                        entry.addGroup(ClientBroker.GroupInfo.newBuilder().setGroup(bs(group)));
                    }
                }
                resp.addGroupList(entry);
            }
            return resp.build().toByteString();
        }
        String namespace = str(req.getDomain());
        String topic = str(req.getTopic());
        StubStore.TopicData data = store.topic(namespace, topic);
        if (data == null) {
            throw topicNotExist(namespace, topic);
        }
        for (String group : store.groupsOf(data)) {
            resp.addGroup(bs(group));
        }
        return resp.build().toByteString();
    }

    private ByteString deleteGroups(ClientBroker.CbConsumerProgressQueryReq req) throws Failure {
        String namespace = str(req.getDomain());
        String topic = str(req.getTopic());
        StubStore.TopicData data = store.topic(namespace, topic);
        if (data == null) {
            throw topicNotExist(namespace, topic);
        }
        for (ByteString group : req.getGroupList()) {
            if (!data.groups.containsKey(str(group))) {
                throw failure(ResponseCode.CB_GROUP_NOT_EXIST, "consumer group [" + str(group) + "] has no progress on [" + namespace + "/" + topic + "]");
            }
        }
        for (ByteString group : req.getGroupList()) {
            data.groups.remove(str(group));
        }
        return null;
    }

    private ByteString queryProgress(ClientBroker.CbConsumerProgressQueryReq req) throws Failure {
        if (req.getDomainListCount() == 0) {
            String namespace = str(req.getDomain());
            String topic = str(req.getTopic());
            StubStore.TopicData data = store.topic(namespace, topic);
            if (data == null) {
                throw topicNotExist(namespace, topic);
            }
            return broker.progress(data, req.getGroupList()).toByteString();
        }
        ClientBroker.CbConsumerProgressQueryResp.Builder resp = ClientBroker.CbConsumerProgressQueryResp.newBuilder();
        for (ClientBroker.ProgressDomain domain : req.getDomainListList()) {
            String namespace = str(domain.getDomain());
            ClientBroker.ProgressDomainResp.Builder domainResp = ClientBroker.ProgressDomainResp.newBuilder().setDomain(bs(namespace));
            for (ClientBroker.ProgressTopic topic : domain.getTopicListList()) {
                ClientBroker.ProgressTopicResp.Builder topicResp = ClientBroker.ProgressTopicResp.newBuilder().setTopic(topic.getTopic());
                StubStore.TopicData data = store.topic(namespace, str(topic.getTopic()));
                if (data == null) {
                    topicResp.setMaxOffset(BrokerHandler.offset(-1, 0)).setMinOffset(BrokerHandler.offset(-1, 0));
                    for (ByteString group : topic.getGroupList()) {
                        topicResp.addGroup(ClientBroker.GroupProgress.newBuilder().setGroup(group)
                                .setOffset(BrokerHandler.offset(-1, 0))
                                .setStatusCode(CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber()));
                    }
                } else {
                    topicResp.setMaxOffset(broker.offsetOf(data, data.maxOffset()))
                            .setMinOffset(broker.offsetOf(data, data.minOffset()))
                            .addAllGroup(broker.groupProgress(data, topic.getGroupList()));
                }
                domainResp.addTopicList(topicResp);
            }
            resp.addDomainList(domainResp);
        }
        return resp.build().toByteString();
    }

    private ByteString resetOffset(ClientBroker.CbConsumerProgressResetReq req) throws Failure {
        String namespace = str(req.getDomain());
        String topic = str(req.getTopic());
        StubStore.TopicData data = store.topic(namespace, topic);
        if (data == null) {
            throw topicNotExist(namespace, topic);
        }
        StubStore.GroupState state = data.group(str(req.getGroup()));
        if (req.getType() == ClientBroker.GROUP_PROGRESS_RESET_TYPE.MAX_OFFSET) {
            state.ackOffset = data.maxOffset();
        } else {
            state.ackOffset = data.minOffset() < 0 ? -1 : data.minOffset() - 1;
        }
        state.cursor = state.ackOffset;
        state.positioned = true;
        return null;
    }

    private ByteString updateConfig(ClientBroker.CBUpdateBrokerPrivateConfigReq req) throws Failure {
        for (ClientBroker.ConfigInfo info : req.getConfigInfoList()) {
            if (!store.brokerConfig.containsKey(info.getConfigName())) {
                throw failure(ResponseCode.CB_CONFIG_KEY_INVALID, "unknown broker config key [" + info.getConfigName() + "]");
            }
        }
        for (ClientBroker.ConfigInfo info : req.getConfigInfoList()) {
            store.brokerConfig.put(info.getConfigName(), str(info.getConfigValue()));
        }
        return null;
    }

    private ByteString messageCount(ClientBroker.CbMsgStatisticReq req) {
        ClientBroker.CbMsgStatisticResp.Builder resp = ClientBroker.CbMsgStatisticResp.newBuilder()
                .setTotalMsgNum(store.totalMessages());
        for (ClientBroker.CbDomainStatisticReq domain : req.getDomainList()) {
            String namespace = str(domain.getDomain());
            Map<String, StubStore.TopicData> topics = store.namespaces.get(namespace);
            ClientBroker.CbDomainStatisticResp.Builder domainResp = ClientBroker.CbDomainStatisticResp.newBuilder();
            long domainNum = 0;
            if (topics == null) {
                domainNum = -1;
            } else {
                for (StubStore.TopicData data : topics.values()) {
                    domainNum += data.messages.size();
                }
            }
            domainResp.setDomainMsgNum(domainNum);
            for (ByteString topicName : domain.getTopicList()) {
                String topic = str(topicName);
                StubStore.TopicData data = topics == null ? null : topics.get(topic);
                ClientBroker.CbTopicStatisticResp.Builder topicResp = ClientBroker.CbTopicStatisticResp.newBuilder().setTopicName(bs(topic));
                if (data == null) {
                    topicResp.setMsgNum(-1).setMinOffset(BrokerHandler.offset(-1, 0)).setMaxOffset(BrokerHandler.offset(-1, 0));
                } else {
                    topicResp.setMsgNum(data.messages.size())
                            .setMinOffset(broker.offsetOf(data, data.minOffset()))
                            .setMaxOffset(broker.offsetOf(data, data.maxOffset()));
                }
                domainResp.addTopic(topicResp);
            }
            resp.addDomain(domainResp);
        }
        return resp.build().toByteString();
    }

    private ByteString scheduledStatistics(ClientBroker.CbQueryScheduledMsgStatisticReq req) {
        String onlyNamespace = str(req.getDomain());
        String onlyTopic = str(req.getTopic());
        ClientBroker.CbQueryScheduledMsgStatisticResp.Builder resp = ClientBroker.CbQueryScheduledMsgStatisticResp.newBuilder();
        for (Map.Entry<String, Map<String, StubStore.TopicData>> ns : store.namespaces.entrySet()) {
            if (!onlyNamespace.isEmpty() && !onlyNamespace.equals(ns.getKey())) {
                continue;
            }
            Broker.BrokerDomainStatistics.Builder domain = Broker.BrokerDomainStatistics.newBuilder().setDomain(bs(ns.getKey()));
            for (StubStore.TopicData data : ns.getValue().values()) {
                if (!onlyTopic.isEmpty() && !onlyTopic.equals(data.name)) {
                    continue;
                }
                long waiting = 0;
                long maxTime = 0;
                for (StubStore.StoredMessage message : store.scheduled) {
                    if (message.namespace.equals(data.namespace) && message.topic.equals(data.name)) {
                        waiting++;
                        maxTime = Math.max(maxTime, message.dueTime);
                    }
                }
                if (waiting == 0 && data.scheduledDelivered == 0 && onlyTopic.isEmpty()) {
                    continue;
                }
                domain.addTopicStatistics(Broker.BrokerTopicStatistics.newBuilder().setTopic(bs(data.name))
                        .setScheduledMsgStatistics(Broker.BrokerScheduledMsgStatistics.newBuilder()
                                .setMsgNum(waiting).setDeliveredNum(data.scheduledDelivered).setFailedNum(0).setMaxTime(maxTime)));
            }
            if (domain.getTopicStatisticsCount() > 0) {
                resp.addStatistics(domain);
            }
        }
        return resp.build().toByteString();
    }

    private ByteString scheduledData(ClientBroker.CbQueryScheduledMsgDataReq req) {
        String onlyNamespace = str(req.getDomain());
        String onlyTopic = str(req.getTopic());
        List<StubStore.StoredMessage> matching = new ArrayList<>();
        for (StubStore.StoredMessage message : store.scheduled) {
            if ((onlyNamespace.isEmpty() || onlyNamespace.equals(message.namespace))
                    && (onlyTopic.isEmpty() || onlyTopic.equals(message.topic))
                    && message.dueTime >= req.getDeliveryTime()
                    && (req.getMaxDeliveryTime() <= 0 || message.dueTime <= req.getMaxDeliveryTime())) {
                matching.add(message);
            }
        }
        Collections.sort(matching, Comparator.comparingLong(m -> m.dueTime));
        ClientBroker.CbQueryScheduledMsgDataResp.Builder resp = ClientBroker.CbQueryScheduledMsgDataResp.newBuilder();
        for (StubStore.StoredMessage message : matching) {
            if (req.getMaxNum() > 0 && resp.getMessageCount() >= req.getMaxNum()) {
                break;
            }
            ClientBroker.SystemProperties.Builder attrs = message.buffer.getSystemAttr().toBuilder();
            if (attrs.getSourceDomain().isEmpty()) {
                attrs.setSourceDomain(bs(message.namespace));
            }
            if (attrs.getSourceTopic().isEmpty()) {
                attrs.setSourceTopic(bs(message.topic));
            }
            resp.addMessage(message.buffer.toBuilder().setSystemAttr(attrs));
        }
        return resp.build().toByteString();
    }

    private ByteString createRules(ClientBroker.CbGroupFilterRuleReq req) throws Failure {
        ClientBroker.CbGroupFilterRuleResp.Builder mismatched = ClientBroker.CbGroupFilterRuleResp.newBuilder();
        for (ClientBroker.GroupFilterRule rule : req.getGroupRulesList()) {
            String group = str(rule.getGroup());
            String expr = str(rule.getSubExpr());
            if (group.isEmpty() || expr.isEmpty()) {
                throw failure(ResponseCode.CB_INVALID_PARAMETER, "group and filter rule must not be empty");
            }
            String existing = store.filterRules.get(group);
            if (existing != null && !existing.equals(expr)) {
                mismatched.addGroupRules(ClientBroker.GroupFilterRule.newBuilder().setGroup(bs(group)).setSubExpr(bs(existing)));
            }
        }
        if (mismatched.getGroupRulesCount() > 0) {
            throw new Failure(ResponseCode.CB_GROUP_FILTER_RULE_MISMATCH.getStateCode(),
                    "a different filter rule already exists for the group", mismatched.build().toByteString());
        }
        for (ClientBroker.GroupFilterRule rule : req.getGroupRulesList()) {
            store.filterRules.put(str(rule.getGroup()), str(rule.getSubExpr()));
        }
        return null;
    }

    private ByteString queryRules(ClientBroker.CbGroupFilterRuleReq req) {
        List<String> groups = new ArrayList<>();
        for (ClientBroker.GroupFilterRule rule : req.getGroupRulesList()) {
            groups.add(str(rule.getGroup()));
        }
        if (groups.isEmpty()) {
            groups.addAll(store.filterRules.keySet());
        }
        ClientBroker.CbGroupFilterRuleResp.Builder resp = ClientBroker.CbGroupFilterRuleResp.newBuilder();
        for (String group : groups) {
            String expr = store.filterRules.get(group);
            if (expr != null) {
                resp.addGroupRules(ClientBroker.GroupFilterRule.newBuilder().setGroup(bs(group)).setSubExpr(bs(expr)));
            }
        }
        return resp.build().toByteString();
    }

    private ByteString deleteRules(ClientBroker.CbGroupFilterRuleReq req) throws Failure {
        for (ClientBroker.GroupFilterRule rule : req.getGroupRulesList()) {
            if (!store.filterRules.containsKey(str(rule.getGroup()))) {
                throw failure(ResponseCode.CB_GROUP_FILTER_RULE_NOT_EXIST, "group [" + str(rule.getGroup()) + "] has no filter rule");
            }
        }
        for (ClientBroker.GroupFilterRule rule : req.getGroupRulesList()) {
            store.filterRules.remove(str(rule.getGroup()));
        }
        return null;
    }
}
