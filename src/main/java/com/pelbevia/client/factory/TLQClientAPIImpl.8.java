package com.pelbevia.client.factory;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.message.MessageClientId;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.body.ClientInstanceInfo;
import com.pelbevia.client.remoting.body.GroupFilterRule;
import com.pelbevia.client.remoting.body.ProducerAndConsumerClient;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.utils.DateUtil;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.Metrics;
import com.pelbevia.protobuf.ByteString;
import com.pelbevia.protobuf.InvalidProtocolBufferException;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Admin and query calls against brokers and nameservers; each method sends one synchronous request
 * and turns the status code into a result, exception or boolean.
 */
public class TLQClientAPIImpl {
    private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);
    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;
    private final VersionController versionController;


    /**
     * 查询broker支持哪些协议
     * @param code
     * @param addr
     * @param timeoutMillis
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     * @throws TLQClientException
     */
    public CommonHeader.HtpProtocol getBrokerProtocolVersion(int code, String addr, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(2023);
        buildMessage.setUsername(this.clientConfig.getUsername());
        buildMessage.setPassword(this.clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // The assert is checked only when assertions are enabled; otherwise a null response would
        // fail on the next line.
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("getBrokerProtocolVersion,---->broker:[{}],[{}]",addr,remark);
        // On success the first protocol whose code equals the requested code is returned, or null
        // if none matches; a success response with no handshake body also yields null.
        if (ResponseCode.SUCCESS.getStateCode() == resultCode) {
            ClientBroker.CbHandshakeResp handshakeResp = (ClientBroker.CbHandshakeResp) response.getMessage();
            if (handshakeResp != null) {
                List<CommonHeader.HtpProtocol> protocolListList = handshakeResp.getProtocolListList();
                List<CommonHeader.HtpProtocol> collect = protocolListList.stream().filter(p -> p.getCode() == code).collect(Collectors.toList());
                return collect.isEmpty()?null:collect.get(0);
            }
        } else {
            log.error("get ProtocolVersion from broker [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            // Non-success statuses are raised as TLQClientException carrying the broker's code and
            // remark, unlike the admin methods below, which return a failure result.
            throw new TLQClientException(resultCode, remark);
        }
        return null;
    }


    /**
     * 查询Producer或Consumer客户端信息
     * @param addr
     * @param clientIds
     * @param timeoutMillis
     * @return
     * @throws InterruptedException
     * @throws RemotingTimeoutException
     * @throws RemotingSendRequestException
     * @throws RemotingConnectException
     */
    public AdminResult queryProducerAndConsumerClient(String addr, List<String> clientIds, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
        MessageClientId buildMessage = new MessageClientId();
        buildMessage.setCommandType(2062);
        buildMessage.setClientIds(clientIds);
        buildMessage.setUsername(this.clientConfig.getUsername());
        buildMessage.setPassword(this.clientConfig.getPassword());
        // Version 1 is fixed for this request rather than taken from configuration.
        buildMessage.setVersion(1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(buildMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryProducerAndConsumerClient,---->broker:[{}],[{}]",addr,remark);
        // A failed status is returned as a failure result rather than thrown.
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("queryProducerAndConsumerClient from broker [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode,remark);
        }
        ClientInstanceInfo instanceInfo = new ClientInstanceInfo();
        Metrics.CbFetchClientInstanceRsp clientInstanceRsp = (Metrics.CbFetchClientInstanceRsp) response.getMessage();
        // A success response with no body yields success holding an empty ClientInstanceInfo,
        // whose counts and lists stay at their defaults.
        if(clientInstanceRsp == null ){
            return AdminResult.success(instanceInfo);
        }else {
            List<ProducerAndConsumerClient> producerClients = new ArrayList<>();
            List<ProducerAndConsumerClient> consumerClients = new ArrayList<>();
            List<Metrics.ClientInstance> instanceListList = clientInstanceRsp.getInstanceListList();
            for (Metrics.ClientInstance client : instanceListList) {
                String clientId = client.getClientid();
                String account = client.getAccount();
                List<Metrics.ClientSocket> socketListList = client.getSocketListList();
                // Each socket of a client instance yields one entry per producer group and one per
                // consumer group, so a client with 2 sockets each in 3 producer groups adds 6
                // producer entries.
                for (Metrics.ClientSocket clientSocket : socketListList) {
                    String clientIp = clientSocket.getClientIp();
                    int clientPort = clientSocket.getClientPort();
                    String clientVersion = clientSocket.getClientVersion();
                    String language = clientSocket.getLanguage();
                    List<Metrics.ClientProducerGroup> producerGroupList = clientSocket.getProducerGroupList();
                    for (Metrics.ClientProducerGroup cbg :
                            producerGroupList) {
                        producerClients.add(new ProducerAndConsumerClient(clientId, clientIp, clientPort, cbg.getGroupName(), cbg.getCreateTime(), DateUtil.longToStringDate(cbg.getCreateTime()),
                                cbg.getLastActiveTime(), DateUtil.longToStringDate(cbg.getLastActiveTime()), clientVersion, language, account));
                    }
                    List<Metrics.ClientConsumerGroup> consumerGroupList = clientSocket.getConsumerGroupList();
                    for (Metrics.ClientConsumerGroup ccg :
                            consumerGroupList) {
                        consumerClients.add(new ProducerAndConsumerClient(clientId, clientIp, clientPort, ccg.getGroupName(), ccg.getCreateTime(), DateUtil.longToStringDate(ccg.getCreateTime()),
                                ccg.getLastActiveTime(), DateUtil.longToStringDate(ccg.getLastActiveTime()), clientVersion, language, account));
                    }
                }
            }
            // Accounts are counted once across instances; null or empty accounts are excluded, so
            // instances with accounts "a", "a", "" and "b" give 2.
            long accountNum = instanceListList.stream().map(Metrics.ClientInstance::getAccount)
                    .filter(account -> account != null && !account.isEmpty())
                    .distinct()
                    .count();
            instanceInfo.setAccountNum(accountNum);
            // The socket connection count is taken as reported by the broker, not computed from
            // the sockets walked above.
            instanceInfo.setSocketConnNum(clientInstanceRsp.getSocketConnNum());
            instanceInfo.setConsumerClients(consumerClients);
            instanceInfo.setProducerClients(producerClients);
            return AdminResult.success(instanceInfo);
        }
    }


    /**
     *创建群组级过滤规则
     * @param addr
     * @param groupFilterRules
     * @param timeoutMillis
     * @param version
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws InvalidProtocolBufferException
     */
    public AdminResult createGroupFilterRule(final String addr, final List<GroupFilterRule> groupFilterRules,final long timeoutMillis,final Integer version) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.GROUP_FILTER_RULE.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());
        ClientBroker.CbGroupFilterRuleReq.Builder builder = ClientBroker.CbGroupFilterRuleReq.newBuilder();
        // The common header is set only for a non-null version; the same value is also put in the
        // attribute map under "version", where it may be null.
        if(version != null){
            builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(version).build());
        }
        // Every rule is copied into the request; a null list throws NullPointerException here, and
        // an empty one sends a create request with no rules.
        for (GroupFilterRule gfr:
              groupFilterRules) {
            ClientBroker.GroupFilterRule.Builder rule = ClientBroker.GroupFilterRule.newBuilder();
            // Group names go out with a trailing NUL byte appended; the query and delete paths do
            // the same, and names read back are trimmed, so all three must keep matching
            // encodings.
            rule.setGroup(ByteString.copyFromUtf8(gfr.getGroupName()+"\0"));
            rule.setSubExpr(ByteString.copyFromUtf8(gfr.getSubExpr()));
            builder.addGroupRules(rule);
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version",version);
        // Access key and secret go in as properties only when a username is configured; with no
        // username the properties argument is null.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, this.clientConfig.getUsername() == null ? null : new Properties() {
            {
                put(CommonHeader.HtpAttrType.ACCESS_KEY .name(), clientConfig.getUsername());
                put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
            }
        });
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("createGroupFilterRule,---->BrokerAddr:[{}],[{}]", addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            // A rule-mismatch status means some rules already exist; the broker returns those
            // rules in RESPONSE_DATA and each is logged, while other failures log only the code
            // and remark.
            if(statusCode != ResponseCode.CB_GROUP_FILTER_RULE_MISMATCH.getStateCode()) {
                log.error("createGroupFilterRule from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            }else {
                for (CommonHeader.HtpAttr htpAttr :
                        response.getAttrsList()) {
                    if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                        ClientBroker.CbGroupFilterRuleResp resp = ClientBroker.CbGroupFilterRuleResp.parseFrom(htpAttr.getValue());
                        List<ClientBroker.GroupFilterRule> groupRulesList = resp.getGroupRulesList();
                        for (ClientBroker.GroupFilterRule grl :
                                groupRulesList) {
                            String groupName = grl.getGroup().toStringUtf8().trim();
                            String filterRule = grl.getSubExpr().toStringUtf8().trim();
                            log.error("createGroupFilterRule from broker [{}] groupName [{}] filterRule [{}] already exists. exception {}", addr, groupName,filterRule, "Error codes :" + statusCode + "，Exception :" + remark);
                        }
                    }
                }
            }
            // Both the mismatch case and other failures return the same failure result, so callers
            // see only the status code and remark, not the conflicting rules.
            return AdminResult.failure(statusCode,remark);
        }
        return AdminResult.success();
    }

    /**
     * 查询群组过滤规则
     * @param addr
     * @param groupNames
     * @param timeoutMillis
     * @param version
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     * @throws InvalidProtocolBufferException
     */
    public AdminResult queryGroupFilterRule(final String addr, final List<String> groupNames,final long timeoutMillis,final Integer version) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.GROUP_FILTER_RULE.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
        ClientBroker.CbGroupFilterRuleReq.Builder builder = ClientBroker.CbGroupFilterRuleReq.newBuilder();
        if(version != null){
            builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(version).build());
        }
        // A null or empty list sends a request with no group rules, so the broker receives an
        // unfiltered query.
        if(groupNames != null && !groupNames.isEmpty()) {
            for (String group :
                    groupNames) {
                ClientBroker.GroupFilterRule.Builder rule = ClientBroker.GroupFilterRule.newBuilder();
                rule.setGroup(ByteString.copyFromUtf8(group + "\0"));
                builder.addGroupRules(rule);
            }
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version",version);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, this.clientConfig.getUsername() == null ? null : new Properties() {
            {
                put(CommonHeader.HtpAttrType.ACCESS_KEY .name(), clientConfig.getUsername());
                put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
            }
        });
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryGroupFilterRule,---->BrokerAddr:[{}],[{}]", addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryGroupFilterRule from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode,remark);
        }
        List<GroupFilterRule> list = new ArrayList<>();
        // Only the RESPONSE_DATA attribute is parsed; if none is present the result is a
        // successful empty list.
        for(CommonHeader.HtpAttr htpAttr : response.getAttrsList()){
            if (CommonHeader.HtpAttrType.RESPONSE_DATA.name().equals(htpAttr.getName().toStringUtf8())) {
                ClientBroker.CbGroupFilterRuleResp resp = ClientBroker.CbGroupFilterRuleResp.parseFrom(htpAttr.getValue());
                List<ClientBroker.GroupFilterRule> groupRulesList = resp.getGroupRulesList();
                for (ClientBroker.GroupFilterRule grl :
                        groupRulesList) {
                    GroupFilterRule gfr = new GroupFilterRule();
                    // Trimming also removes the trailing NUL added on the way out, since
                    // String.trim strips characters up to U+0020.
                    gfr.setGroupName(grl.getGroup().toStringUtf8().trim());
                    gfr.setSubExpr(grl.getSubExpr().toStringUtf8().trim());
                    list.add(gfr);
                }
            }
        }
        return AdminResult.success(list);
    }

    /**
     * 删除群组级过滤规则
     * @param addr
     * @param groupNames
     * @param timeoutMillis
     * @param version
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     */
    public AdminResult deleteGroupFilterRule(final String addr, final List<String> groupNames,final long timeoutMillis,final Integer version) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.GROUP_FILTER_RULE.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());
        ClientBroker.CbGroupFilterRuleReq.Builder builder = ClientBroker.CbGroupFilterRuleReq.newBuilder();
        if(version != null){
            builder.setCommonHeader(CommonHeader.Common.newBuilder().setVersion(version).build());
        }
        // Unlike the query path, a null list here throws NullPointerException before any request
        // is sent; an empty list sends a delete request with no groups.
        for (String group:
                groupNames) {
            ClientBroker.GroupFilterRule.Builder rule = ClientBroker.GroupFilterRule.newBuilder();
            rule.setGroup(ByteString.copyFromUtf8(group+"\0"));
            builder.addGroupRules(rule);
        }
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),builder.build().toByteArray());
        pro.put("version",version);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, this.clientConfig.getUsername() == null ? null : new Properties() {
            {
                put(CommonHeader.HtpAttrType.ACCESS_KEY .name(), clientConfig.getUsername());
                put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
            }
        });
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("delGroupFilterRule,---->BrokerAddr:[{}],[{}]",addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("delGroupFilterRule from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode,remark);
        }
        return AdminResult.success();
    }

    /**
     * 获取namesvr的配置
     * @param addr
     * @param timeoutMillis
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     */
    public AdminResult queryNameserverConfig(String addr, long timeoutMillis) throws RemotingException, InterruptedException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setUsername(this.clientConfig.getUsername());
        buildMessage.setPassword(this.clientConfig.getPassword());
        buildMessage.setCommandType(17);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        // The log tag says broker, but this call reads nameserver configuration.
        log.info("getBrokerConfig,---->BrokerAddr:[{}],[{}]", addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("get config from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode,remark);
        }
        Properties p = new Properties();
        // The cast assumes a success response always carries a config body; a null message would
        // throw here.
        ClientNamesvr.CnGetCfgInfoResp message = (ClientNamesvr.CnGetCfgInfoResp) response.getMessage();
        List<ClientBroker.ConfigInfo> infoList = message.getInfoList();
        for (ClientBroker.ConfigInfo brokerConf :
                infoList) {
            String configName = brokerConf.getConfigName();
            // Config values are decoded as UTF-8 and trimmed; a repeated config name keeps the
            // last value seen.
            String configValue = brokerConf.getConfigValue().toStringUtf8().trim();
            p.put(configName, configValue);
        }
        return AdminResult.success(p);
    }


    /**
     * 查询broker是否为HTP2.0.2
     * @param addr
     * @param timeoutMillis
     * @return
     * @throws RemotingException
     * @throws InterruptedException
     */
    public boolean isHTP202Broker(String addr,long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),CommonHeader.HtpOperation.QUERY_OP.name());
        pro.put("version",1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, this.clientConfig.getUsername() == null ? null : new Properties() {
            {
                put(CommonHeader.HtpAttrType.ACCESS_KEY .name(), clientConfig.getUsername());
                put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
            }
        });
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        log.info("query broker version whether HTP202:[{}],---->BrokerAddr:[{}],[{}]", addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,resultCode));
        // Only authentication and admin-permission failures map to false without inspecting the
        // body; every other status falls through to parse the response message.
        if (ResponseCode.CB_AUTH_FAILED.getStateCode() == resultCode ||  ResponseCode.CB_PERM_ADMIN_DENY.getStateCode() == resultCode) {
            log.error("query broker version from broker [{}] exception {}", addr, "Error codes :" + resultCode+ "，Exception :" +response.getRemark());
            return false;
        } else {
            HtpAdmin.HtpAdminCmdResp message = (HtpAdmin.HtpAdminCmdResp) response.getMessage();
            CommonHeader.Common commonHeader = message.getCommonHeader();
            // A header version of 0 is read as the HTP 2.0.2 broker; any other non-auth status
            // code, success or not, also reaches this branch and is decided by the header alone.
            return commonHeader.getVersion() == 0;
        }
    }

    /**
     * 查询namesvr是HTP2.0.2版本
     *
     * @param addr
     * @param timeoutMillis
     * @return
     * @throws InterruptedException
     * @throws RemotingConnectException
     * @throws RemotingSendRequestException
     * @throws RemotingTimeoutException
     * @throws TLQClientException
     */
    public boolean isHTP202Nameserver(final String addr, long timeoutMillis) throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, TLQClientException {
        BuildMessage buildMessage = new BuildMessage();
        // Fixed cluster, topic and domain values make up a route request used only as a probe; the
        // route content itself is not read, only the protocol list.
        buildMessage.setClusterName("defaultCluster");
        buildMessage.setTopic("topic1");
        buildMessage.setDomain("defaultNameSpace");
        buildMessage.setUsername(this.clientConfig.getUsername());
        buildMessage.setPassword(this.clientConfig.getPassword());
        buildMessage.setCommandType(1);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        // The version controller is applied to the built message before encoding, so the request
        // carries whatever version it settles on for this address.
        versionController.versionControl(commonMessage, addr);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        ClientNamesvr.CnTopicRouteResp routeResp = (ClientNamesvr.CnTopicRouteResp) response.getMessage();
        assert routeResp != null;
        List<CommonHeader.HtpProtocol> namesvrProtocolList = routeResp.getNamesvrProtocolList();
        // An absent or empty nameserver protocol list means HTP 2.0.2, so this returns true; any
        // listed protocol returns false.
        if(namesvrProtocolList == null || namesvrProtocolList.isEmpty()){
            return true;
        }
        return false;
    }

}
