package com.pelbevia.client.factory;
import com.pelbevia.client.common.DomainTopicSet;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.body.TopicInfo;
import com.pelbevia.client.remoting.body.TopicList;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.TopicConfig;
import com.pelbevia.protobuf.ByteString;
import com.pelbevia.protobuf.InvalidProtocolBufferException;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class TLQClientAPIImpl {
    private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final RemotingClient remotingClient;
    private final ClientConfig clientConfig;

    /**
     * Decides whether a Broker group index counts for a put (putGet 0) or get (putGet 1) request.
     * An index already in brokerIndexList always passes, whatever putGet is. An index outside the
     * list passes only for a put, and only when topic diffusion is on in the client config and
     * autoCreateTopic is true. A get never accepts an index outside the list.
     */
    private boolean filterBrokerIndex(final int putGet,final List<Integer> brokerIndexList, final int index,final boolean autoCreateTopic) {
        //包含该Broker组时有效
        //putGet为0且未包含该Broker组时，仅在开启topicDiffusion且autoCreateTopic为true时有效
        return (0 == putGet && !brokerIndexList.contains(index) && clientConfig.getTopicDiffusion() && autoCreateTopic)
                || brokerIndexList.contains(index)
                || (1 == putGet && brokerIndexList.contains(index));
    }


    /**
     * Asks the broker at addr to create one topic inside one domain. The request nests the topic
     * in a domain config inside a topic-config payload. A non-success status becomes a failure
     * result with the broker's code and remark rather than an exception. Transport errors still
     * come out as RemotingException.
     */
    public AdminResult createTopic(final String addr,final String topicName,final String domainName,final long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String,Object> map = new HashMap<>();

        map.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        map.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.CREATE_OP.name());

        TopicConfig.HtpTopicConfig.Builder topicBuilder = TopicConfig.HtpTopicConfig.newBuilder();

        // Names go over the wire with a trailing NUL byte, so "orders" is sent as the 7 bytes
        // "orders\0". Query responses undo this with trim(), because Java trim removes the NUL as
        // a character at or below space.
        topicBuilder.setName(ByteString.copyFromUtf8(topicName+"\0"));

        Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();

        domainBuilder.setDomainName(ByteString.copyFromUtf8(domainName+"\0"));

        domainBuilder.addTopicConfigs(topicBuilder);

        Broker.bn_topic_config_proto_data.Builder dataBuilder = Broker.bn_topic_config_proto_data.newBuilder();

        dataBuilder.addDomainConfigs(domainBuilder);

        map.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                dataBuilder.build().toByteArray());

        // Credentials are attached only when a username is configured. Otherwise null is passed in
        // their place. A configured username with a null password makes Properties.put throw
        // NullPointerException, since Properties is a Hashtable and refuses null values.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                map, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // This assert runs only when the JVM has assertions enabled. Without them a null response
        // surfaces as a NullPointerException on the next line.
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        // The remark is logged on every outcome, success included, before the status is checked.
        log.info("Create topic [{}] in domain [{}]----> brokerAddr[{}] [{}]",topicName,domainName,addr,remark);
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("create topic [{}] domainName [{}] to brokerAddr [{}] exception {}",topicName,domainName,addr,"Error Code :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        return AdminResult.success();
    }

    /**
     * Deletes every topic in the list from a single domain in one request, each name
     * NUL-terminated the same way as on create. An empty list still sends the domain, just with no
     * topic configs. A null list throws before anything is sent.
     */
    public AdminResult deleteTopic(final String addr, final List<String> topicName, final String domainName, final long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.DELETE_OP.name());

        Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();
        domainBuilder.setDomainName(ByteString.copyFromUtf8(domainName+"\0"));

        // Duplicate names are not removed here and reach the broker once per occurrence.
        for (String topic:topicName) {
            TopicConfig.HtpTopicConfig.Builder topicBuilder = TopicConfig.HtpTopicConfig.newBuilder();
            topicBuilder.setName(ByteString.copyFromUtf8(topic+"\0"));
            domainBuilder.addTopicConfigs(topicBuilder);
        }

        Broker.bn_topic_config_proto_data.Builder dataBuilder = Broker.bn_topic_config_proto_data.newBuilder();

        dataBuilder.addDomainConfigs(domainBuilder);

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                dataBuilder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Delete topic [{}] in domain [{}]----> brokerAddr[{}] [{}]",topicName,domainName,addr,remark);
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Delete topic [{}] domainName [{}] to brokerAddr [{}] exception {}",topicName,domainName,addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        return AdminResult.success();
    }

    /**
     * Queries the topics of one namespace. The request carries the domain name with no topic
     * configs, which is what marks it as a query for all topics in that domain.
     */
    public AdminResult fetchTopicListFromBroker(String addr, String nameSpace, long timeoutMillis) throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, InvalidProtocolBufferException {

        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.QUERY_OP.name());

        Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();
        domainBuilder.setDomainName(ByteString.copyFromUtf8(nameSpace+"\0"));

        Broker.bn_topic_config_proto_data.Builder dataBuilder = Broker.bn_topic_config_proto_data.newBuilder();

        dataBuilder.addDomainConfigs(domainBuilder);

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                dataBuilder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Query topics ----> nameSpace [{}]----> brokerAddr[{}] [{}]",nameSpace,addr,remark);
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Query topics from brokerAddr [{}] exception {}",addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        TopicList topicList = new TopicList();
        List<TopicInfo> list = new ArrayList<>();

        // Only the attribute named RESPONSE_DATA is parsed; any other attribute is ignored. If
        // several such attributes arrive, their topics are all appended to the same list.
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if(htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())){
                ByteString value = htpAttr.getValue();

                // A malformed payload throws InvalidProtocolBufferException to the caller instead
                // of returning a failure result.
                Broker.bn_topic_config_proto_data bnTopicConfigProtoData = Broker.bn_topic_config_proto_data.parseFrom(value);

                // Only the first domain config in the response is read. A response carrying no
                // domain configs throws IndexOutOfBoundsException here.
                Broker.htp_domain_config bnDomainConfig = bnTopicConfigProtoData.getDomainConfigsList().get(0);

                List<TopicConfig.HtpTopicConfig> topicConfigsList = bnDomainConfig.getTopicConfigsList();
                for (TopicConfig.HtpTopicConfig htpTopicConfig : topicConfigsList) {
                    TopicInfo tp = new TopicInfo();
                    tp.setTopicName(htpTopicConfig.getName().toStringUtf8().trim());
                    list.add(tp);
                }
            }
        }

        // The result is keyed by the requested nameSpace string, not by the domain name the broker
        // echoed back. The key therefore matches what the caller passed, without any NUL.
        Map<String,List<TopicInfo>> nameSpaceTopicTable = new HashMap<>();
        nameSpaceTopicTable.put(nameSpace,list);

        topicList.setNameSpaceTopicTable(nameSpaceTopicTable);
        return AdminResult.success(topicList);

    }

    /**
     * Queries several namespaces in one request. This overload always passes null credentials,
     * even when a username is configured. An empty namespaces list sends a payload with no domain
     * configs.
     */
    public AdminResult fetchTopicListFromBroker(String addr, List<String> namespaces, long timeoutMillis) throws RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, InterruptedException, InvalidProtocolBufferException {

        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.TOPIC_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.QUERY_OP.name());

        Broker.bn_topic_config_proto_data.Builder builder = Broker.bn_topic_config_proto_data.newBuilder();

        for (String namespace : namespaces) {
            Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();
            domainBuilder.setDomainName(ByteString.copyFromUtf8(namespace+"\0"));
            builder.addDomainConfigs(domainBuilder);
        }

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, null);

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("Query topics ----> nameSpace [{}]----> brokerAddr[{}] [{}]",namespaces.toString(),addr,remark);
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("Query topics from brokerAddr [{}] exception {}",addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        // Each domain in the response becomes its own TopicList with a single-entry map. The
        // result is a list in response order, not one merged map.
        List<TopicList> topicList = new ArrayList<>();

        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if(htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())){
                ByteString value = htpAttr.getValue();

                Broker.bn_topic_config_proto_data bnTopicConfigProtoData = Broker.bn_topic_config_proto_data.parseFrom(value);

                List<Broker.htp_domain_config> bnDomainConfigList = bnTopicConfigProtoData.getDomainConfigsList();

                // Unlike the single-namespace overload, every returned domain is read. Keys come
                // from the broker's domain name, trimmed, so "ns1\0" becomes "ns1".
                for (Broker.htp_domain_config bnDomainConfig : bnDomainConfigList) {
                    List<TopicConfig.HtpTopicConfig> topicConfigsList = bnDomainConfig.getTopicConfigsList();
                    List<TopicInfo> list = new ArrayList<>();
                    for (TopicConfig.HtpTopicConfig htpTopicConfig : topicConfigsList) {
                        TopicInfo tp = new TopicInfo();
                        tp.setTopicName(htpTopicConfig.getName().toStringUtf8().trim());
                        list.add(tp);
                    }

                    TopicList topicInfoList = new TopicList();
                    Map<String,List<TopicInfo>> nameSpaceTopicTable = new HashMap<>();
                    nameSpaceTopicTable.put(bnDomainConfig.getDomainName().toStringUtf8().trim(),list);
                    topicInfoList.setNameSpaceTopicTable(nameSpaceTopicTable);
                    topicList.add(topicInfoList);

                }
            }
        }
        return AdminResult.success(topicList);

    }

    /**
     * Creates a domain on the broker. It uses DOMAIN_CONFIG with a domain-config payload, unlike
     * topics, which send TOPIC_CONFIG with a topic-config payload.
     */
    public AdminResult createZone(String addr, String domainName, long timeoutMillis) throws RemotingException, InterruptedException {

        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.CREATE_OP.name());

        Broker.bn_domain_config_proto_data.Builder builder = Broker.bn_domain_config_proto_data.newBuilder();
        Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();
        domainBuilder.setDomainName(ByteString.copyFromUtf8(domainName+"\0"));
        builder.addDomainConfigs(domainBuilder);

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        // The info log shows the remark looked up from the status code for BROKER responses, not
        // the remark the broker sent back. The error log uses the broker's own remark.
        log.info("CreateDomain:[{}],---->BrokerAddr:[{}],[{}]",domainName,addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("create domainName [{}]  to broker [{}] exception {}",domainName,addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        return AdminResult.success();
    }

    /**
     * Deletes all listed domains in one request. Duplicates are not removed, and a null list
     * throws before anything is sent.
     */
    public AdminResult deleteZone(String addr, List<String> domainName, long timeoutMillis) throws RemotingException, InterruptedException {
        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.DELETE_OP.name());

        Broker.bn_domain_config_proto_data.Builder builder = Broker.bn_domain_config_proto_data.newBuilder();
        for (String domain : domainName) {
            Broker.htp_domain_config.Builder domainBuilder = Broker.htp_domain_config.newBuilder();
            domainBuilder.setDomainName(ByteString.copyFromUtf8(domain+"\0"));
            builder.addDomainConfigs(domainBuilder);
        }

        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(),
                builder.build().toByteArray());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("DeleteDomain:[{}],---->BrokerAddr:[{}],[{}]",domainName,addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("delete domainName [{}]  to broker [{}] exception {}",domainName,addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        return AdminResult.success();
    }

    /**
     * Lists every domain on the broker. No REQUEST_DATA is attached, so the query is not narrowed
     * to any domain.
     */
    public AdminResult fetchNamespaceFromBroker(final String addr, final long timeoutMillis) throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        Map<String,Object> pro = new HashMap<>();

        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(),
                HtpAdmin.HtpAdminCode.DOMAIN_CONFIG.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(),
                CommonHeader.HtpOperation.QUERY_OP.name());

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(
                pro, clientConfig.getUsername() == null ? null : new Properties() {
                    {
                        put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
                        put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),
                                clientConfig.getPassword());
                    }
                });

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        final int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        // The address is logged in the slot the format labels as the domain name. The same applies
        // to the error log below.
        log.info("fetchNameSpaceFromBroker:[{}],---->BrokerAddr:[{}],[{}]",addr,ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER,statusCode));
        if(ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("fetch nameSpace [{}]  from broker [{}] exception {}",addr,"Error codes :" + statusCode + "，Exception :" + remark);

            return AdminResult.failure(statusCode,remark);
        }

        List<Properties> result = new ArrayList<>();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if(htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())){
                ByteString value = htpAttr.getValue();

                // Each returned domain becomes a Properties holding only DOMAIN_NAME, trimmed of
                // the trailing NUL. A response with no RESPONSE_DATA attribute yields an empty
                // successful list.
                Broker.bn_domain_config_proto_data resp = Broker.bn_domain_config_proto_data.parseFrom(value);
                List<Broker.htp_domain_config> domainConfigList = resp.getDomainConfigsList();
                for (Broker.htp_domain_config bnDomainConfig : domainConfigList) {
                    result.add(new Properties(){
                        {
                            put(CommonHeader.HtpAttrType.DOMAIN_NAME.name(),bnDomainConfig.getDomainName().toStringUtf8().trim());
                        }
                    });
                }

            }
        }


        return AdminResult.success(result);
    }

    /**
     * Collects namespaces by way of the name server's topic listing, passing an empty string as
     * the third argument. A failure result from that call is returned unchanged.
     */
    public AdminResult fetchNamespaceFromNameserver(final String addr,String clusterName ,final long timeoutMillis) throws RemotingSendRequestException, RemotingConnectException, RemotingTimeoutException, InterruptedException {
        AdminResult result = fetchTopicListFromNameSrv(addr, clusterName, "", timeoutMillis);
        // A HashSet drops namespaces that repeat across entries. The returned set has no defined
        // order.
        Set<String> domainName = new HashSet<>();
        if(result.isSuccess()){

            // This cast is unchecked. A data value that is not a List fails here with
            // ClassCastException, but a list holding other element types fails only later, inside
            // the loop.
            List<DomainTopicSet> data =  (List<DomainTopicSet>)result.getData();
            for (DomainTopicSet datum : data) {
                domainName.add(datum.getNamespace());
            }
            return AdminResult.success(domainName);
        }
        return result;
    }
}
