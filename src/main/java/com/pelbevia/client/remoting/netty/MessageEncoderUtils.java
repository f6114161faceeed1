/*
 * Turns client request objects into RemotingCommand frames whose payload is a serialized protobuf
 * request for the name server, broker or metrics service. The main entry point switches on the
 * message's command type. It builds the matching protobuf request around one shared common header
 * that carries credentials and the protocol version. It then copies length, body, type, version,
 * topic and request info onto the command. A second entry point builds a single admin command from
 * an attribute map and authentication properties, with a fixed command type. Private helpers build
 * the header, the admin attributes and the per-topic producer batches, and the class keeps no
 * state besides its logger.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.message.MessageBuffer;
import com.pelbevia.client.message.MessageClientId;
import com.pelbevia.client.message.MessageConsumerStats;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.message.MessageRequest;
import com.pelbevia.client.message.MessageServerMsgId;
import com.pelbevia.client.message.QueryGroupProgressRequest;
import com.pelbevia.client.remoting.body.NsTopicGroup;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.ConsumerData;
import com.pelbevia.client.remoting.common.HeartbeatData;
import com.pelbevia.client.remoting.common.ProducerData;
import com.pelbevia.client.remoting.common.Resource;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.protocol.RequestInfo;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.client.utils.VersionUtils;
import org.apache.commons.collections.CollectionUtils;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.Metrics;
import com.google.protobuf.ByteString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Every member is static, so encoders can be called from any thread without an instance. The only
 * shared field is the logger.
 */
public class MessageEncoderUtils {
    public static final int verNo = 0;
    private static Logger log = LoggerFactory.getLogger(MessageEncoderUtils.class);
    /**
     * Picks one protobuf request per command type and leaves body null and length 0 for any type
     * the switch does not list. For those types the type, version, topic and request info are
     * still copied onto the returned command. Several cases cast the message to a concrete
     * subclass, so passing a plain CommonMessage with those command types throws
     * ClassCastException. The send-message cases are the exception to the byte-array path: they
     * hand over the built message object instead of bytes.
     */
    public static RemotingCommand MessageEncoderToRemotingCommand(CommonMessage message){
        RemotingCommand remotingCommand = new RemotingCommand();
        // The opaque value comes from a RemotingCommand created one line earlier, so the logged
        // request id is whatever the RemotingCommand constructor assigned.
        log.info("RequestId:[{}],code:[{}]",remotingCommand.getOpaque(),message.getCommandType());
        // Built once before the switch and reused by every listed case. For unknown command types
        // it is built but never attached.
        CommonHeader.Common commonHeader = getCommonHeader(message);
        // These defaults are what reach the command when the switch falls to its default branch or
        // a case sets only the message object.
        int length = 0;
        byte[] body = null;
        // string fields are sent NUL-terminated
        switch (message.getCommandType()){
            // Route query for exactly one domain and topic pair within one cluster. Both lists are
            // singletons, so a caller wanting routes for several topics must issue several
            // commands.
            case 1:{
                ClientNamesvr.DomainTopicSet.Builder domaintopic = ClientNamesvr.DomainTopicSet.newBuilder();
                // String concatenation turns a null getter result into the text "null" before the
                // NUL is appended, so a missing domain is sent as a literal name rather than left
                // unset.
                domaintopic.setDomain(com.google.protobuf.ByteString.copyFromUtf8(message.getDomain()+'\0'));
                domaintopic.addAllTopics(Collections.singleton(com.google.protobuf.ByteString.copyFromUtf8(message.getTopic()+'\0')));
                ClientNamesvr.DomainTopicSet domainTopicRequest = domaintopic.build();
                ClientNamesvr.CnTopicRouteReq.Builder routeRequest = ClientNamesvr.CnTopicRouteReq.newBuilder();
                routeRequest.setCommonHeader(commonHeader);
                routeRequest.addAllDomainTopics(Collections.singleton(domainTopicRequest));
                routeRequest.setClusterName(ByteString.copyFromUtf8(message.getClusterName()+'\0'));
                ClientNamesvr.CnTopicRouteReq topicRouteRequest = routeRequest.build();
                // Length and body come from two serializations of the same immutable message, so
                // they always agree.
                length = topicRouteRequest.toByteArray().length;
                body = topicRouteRequest.toByteArray();
                break;
            }
            case 5:{
                ClientNamesvr.CnGetAllTopicReq.Builder allTopicRequest = ClientNamesvr.CnGetAllTopicReq.newBuilder();
                allTopicRequest.setCommonHeader(commonHeader);
                // Domain is optional here: when it is null or empty the field is left unset, which
                // is distinct on the wire from an empty NUL-terminated string. The cluster name
                // below is always sent.
                if(message.getDomain() != null && !"".equals(message.getDomain())) {
                    allTopicRequest.setDomain(ByteString.copyFromUtf8(message.getDomain()+'\0'));
                }
                allTopicRequest.setClusterName(ByteString.copyFromUtf8(message.getClusterName()+'\0'));
                ClientNamesvr.CnGetAllTopicReq getAllTopicReq = allTopicRequest.build();
                length = getAllTopicReq.toByteArray().length;
                body = getAllTopicReq.toByteArray();
                break;
            }
            case 7: {
                ClientNamesvr.CnGetBrokerClusterReq.Builder allBrokerRequest = ClientNamesvr.CnGetBrokerClusterReq.newBuilder();
                allBrokerRequest.setCommonHeader(commonHeader);
                // Here the cluster name is the optional filter. With no cluster name the request
                // carries only the header.
                if(message.getClusterName() != null && !"".equals(message.getClusterName())) {
                    allBrokerRequest.setClusterName(ByteString.copyFromUtf8(message.getClusterName()+'\0'));
                }
                ClientNamesvr.CnGetBrokerClusterReq getBrokerClusterReq = allBrokerRequest.build();
                length = getBrokerClusterReq.toByteArray().length;
                body = getBrokerClusterReq.toByteArray();
                break;
            }
            case 9: {
                // Cluster-name, license, config and handshake requests (types 9, 11, 17 and 13)
                // carry nothing beyond the common header.
                ClientNamesvr.CnGetClusterNamesReq.Builder clusterNamesBuilder = ClientNamesvr.CnGetClusterNamesReq.newBuilder();
                clusterNamesBuilder.setCommonHeader(commonHeader);
                ClientNamesvr.CnGetClusterNamesReq cnGetClusterNamesReq = clusterNamesBuilder.build();
                length = cnGetClusterNamesReq.toByteArray().length;
                body = cnGetClusterNamesReq.toByteArray();
                break;
            }
            case 11: {
                ClientNamesvr.CnGetLicenseDataReq.Builder licenseBuilder = ClientNamesvr.CnGetLicenseDataReq.newBuilder();
                licenseBuilder.setCommonHeader(commonHeader);
                ClientNamesvr.CnGetLicenseDataReq cnGetLicenseDataReq = licenseBuilder.build();
                length = cnGetLicenseDataReq.toByteArray().length;
                body = cnGetLicenseDataReq.toByteArray();
                break;
            }
            case 17: {
                ClientNamesvr.CnGetCfgInfoReq.Builder cfgBuilder = ClientNamesvr.CnGetCfgInfoReq.newBuilder();
                cfgBuilder.setCommonHeader(commonHeader);
                ClientNamesvr.CnGetCfgInfoReq cnCfgDataReq = cfgBuilder.build();
                length = cnCfgDataReq.toByteArray().length;
                body = cnCfgDataReq.toByteArray();
                break;
            }
            case 13: {
                ClientNamesvr.CnHandshakeReq.Builder cnHandshakeReq = ClientNamesvr.CnHandshakeReq.newBuilder();
                cnHandshakeReq.setCommonHeader(commonHeader);
                ClientNamesvr.CnHandshakeReq cnAgreementVersion = cnHandshakeReq.build();
                length = cnAgreementVersion.toByteArray().length;
                body = cnAgreementVersion.toByteArray();
                break;
            }
            case 15: {
                ClientNamesvr.CnDelBrokerNodeReq.Builder delBrokerNode = ClientNamesvr.CnDelBrokerNodeReq.newBuilder();
                delBrokerNode.setCommonHeader(commonHeader);
                // The cluster name is required. Broker name and raft id are sent only when
                // Validators.isNotEmpty accepts them, so the request can target a whole broker, a
                // raft node or both.
                delBrokerNode.setClusterName(ByteString.copyFromUtf8(message.getClusterName() + '\0'));
                if (Validators.isNotEmpty(message.getBrokerName())){
                    delBrokerNode.setBrokerName(ByteString.copyFromUtf8(message.getBrokerName() + '\0'));
                }
                if (Validators.isNotEmpty(message.getRaftId())){
                    delBrokerNode.setRaftId(ByteString.copyFromUtf8(message.getRaftId() + '\0'));
                }
                ClientNamesvr.CnDelBrokerNodeReq delBrokerNodeReq = delBrokerNode.build();
                length = delBrokerNodeReq.toByteArray().length;
                body = delBrokerNodeReq.toByteArray();
                break;
            }
            case 2036: {
                // The ack command must arrive as a ConsumerAckRequest, whose offset list supplies
                // the acknowledged entries.
                ConsumerAckRequest ackRequest = (ConsumerAckRequest)message;
                ClientBroker.CbConsumerMsgAckReq.Builder consumerAck = ClientBroker.CbConsumerMsgAckReq.newBuilder();
                consumerAck.setCommonHeader(commonHeader);
                ClientBroker.Resource.Builder ackResourceBuilder = ClientBroker.Resource.newBuilder();
                ackResourceBuilder.setDomain(com.google.protobuf.ByteString.copyFromUtf8(message.getDomain()+'\0'));
                ackResourceBuilder.setTopic(com.google.protobuf.ByteString.copyFromUtf8(message.getTopic()+'\0'));
                consumerAck.setTopic(ackResourceBuilder.build());
                ClientBroker.ClientResource.Builder resourceQBuilder = ClientBroker.ClientResource.newBuilder();
                resourceQBuilder.setGroupName(com.google.protobuf.ByteString.copyFromUtf8(message.getGroupName()+'\0'));
                resourceQBuilder.setClientId(com.google.protobuf.ByteString.copyFromUtf8(message.getClientId()+'\0'));
                consumerAck.setGroup(resourceQBuilder.build());
                ClientBroker.ConsumerAckMessageEntry.Builder offset = null;
                CommonHeader.MessageOffset.Builder messageOffset = null;
                // Each offset becomes one ack entry, in list order. An empty list yields a valid
                // request with no ack entries.
                List<MessageOffset> offsets = ackRequest.getOffset();
                for (int i=0;i<offsets.size();i++){
                    MessageOffset ackOffset = offsets.get(i);
                    // Fresh builders per iteration keep each entry independent; reusing one
                    // builder would still be correct only because build() snapshots it.
                    messageOffset = CommonHeader.MessageOffset.newBuilder();
                    offset = ClientBroker.ConsumerAckMessageEntry.newBuilder();
                    messageOffset.setConsumequeueOffset(ackOffset.getConsumequeueOffset());
                    messageOffset.setRaftEntryIndex(ackOffset.getRaftEntryIndex());
                    offset.setOffset(messageOffset);
                    consumerAck.addAck(offset.build());
                }
                ClientBroker.CbConsumerMsgAckReq cbConsumerMsgAckReq = consumerAck.build();
                body = cbConsumerMsgAckReq.toByteArray();
                length = body.length;
                break;
            }
            case 2039: {
                // Progress query for one domain and topic and any number of groups. Each group
                // name becomes its own repeated entry, NUL-terminated, in iteration order.
                QueryGroupProgressRequest queryGroupProgress = (QueryGroupProgressRequest) message;
                ClientBroker.CbConsumerProgressQueryReq.Builder consumerProgressQueryReqBuilder = ClientBroker.CbConsumerProgressQueryReq.newBuilder();
                consumerProgressQueryReqBuilder.setCommonHeader(commonHeader);
                consumerProgressQueryReqBuilder.setDomain(com.google.protobuf.ByteString.copyFromUtf8(queryGroupProgress.getDomain()+'\0'));
                consumerProgressQueryReqBuilder.setTopic(com.google.protobuf.ByteString.copyFromUtf8(queryGroupProgress.getTopic()+'\0'));
                queryGroupProgress.getGroupNames().forEach(groupName -> consumerProgressQueryReqBuilder.addGroup(com.google.protobuf.ByteString.copyFromUtf8(groupName+'\0')));
                ClientBroker.CbConsumerProgressQueryReq consumerProgressQueryReq = consumerProgressQueryReqBuilder.build();
                body = consumerProgressQueryReq.toByteArray();
                length = body.length;
                break;
            }
            case 2000: {
                HeartbeatData heartbeatData = (HeartbeatData)message;
                ClientBroker.CbHeartbeatRequest.Builder heartbeatBuilder = ClientBroker.CbHeartbeatRequest.newBuilder();
                // One builder serves every producer. This works because group is the only field it
                // sets and each build() returns an immutable snapshot, so overwriting the group
                // does not change entries already added.
                ClientBroker.ProducerData.Builder producerBuilder = ClientBroker.ProducerData.newBuilder();
                for (ProducerData producerData:heartbeatData.getProducerDataSet()){
                    producerBuilder.setGroup(com.google.protobuf.ByteString.copyFromUtf8(producerData.getGroupName()+'\0'));
                    heartbeatBuilder.addProducerList(producerBuilder.build());
                }
                ClientBroker.ConsumerData.Builder consumerBuilder = ClientBroker.ConsumerData.newBuilder();
                for (ConsumerData consumerData:heartbeatData.getConsumerDataSet()){
                    consumerBuilder.setGroup(com.google.protobuf.ByteString.copyFromUtf8(consumerData.getGroupName()+'\0'));
                    // The builder is reused: the previous consumer's topics are cleared first.
                    consumerBuilder.clearTopic();
                    // Start position comes from the pull type. Message model and rebalance policy
                    // are both derived from the pair of message model and allocation strategy, so
                    // changing either input can change both wire fields.
                    consumerBuilder.setConsumeFromWhere(PullType.getConsumerFromWhere(consumerData.getPullType()));
                    consumerBuilder.setMessageModel(ConsumeModel.getConsumeModel(consumerData.getMessageModel(),consumerData.getAllocateMessageQueueStrategy()));
                    consumerBuilder.setRebalancePolicy(AllocateMessageQueueStrategy.getRebalancePolicy(consumerData.getMessageModel(),consumerData.getAllocateMessageQueueStrategy()));
                    List<Resource> resource =consumerData.getResource();
                    Iterator<Resource> it = resource.iterator();
                    while(it.hasNext()){
                        // A new resource builder per topic, so each topic entry holds only its own
                        // domain and topic.
                        ClientBroker.Resource.Builder resourceBuilder =ClientBroker.Resource.newBuilder();
                        Resource  resourceX = it.next();
                        resourceBuilder.setDomain(com.google.protobuf.ByteString.copyFromUtf8(resourceX.getDomain()+'\0'));
                        resourceBuilder.setTopic(com.google.protobuf.ByteString.copyFromUtf8(resourceX.getTopic()+'\0'));
                        consumerBuilder.addTopic(resourceBuilder.build());
                    }
                    heartbeatBuilder.addConsumerList(consumerBuilder.build());
                }
                // Header, version, language and client id are set after the lists. Protobuf
                // serializes by field number, so this order does not change the bytes.
                heartbeatBuilder.setCommonHeader(commonHeader);
                // The client version string comes from VersionUtils and the language is fixed to
                // JAVA for every heartbeat this client sends.
                heartbeatBuilder.setClientVersion(com.google.protobuf.ByteString.copyFromUtf8(VersionUtils.getVersion()+'\0'));
                heartbeatBuilder.setLanguage(ClientBroker.ClientLanguage.JAVA);
                heartbeatBuilder.setClientId(com.google.protobuf.ByteString.copyFromUtf8(heartbeatData.getClientId()+'\0'));
                ClientBroker.CbHeartbeatRequest heartbeatRequest = heartbeatBuilder.build();
                body = heartbeatRequest.toByteArray();
                length = body.length;
                break;
            }
            case 2002: {
                ClientBroker.CbUnRegisterClientRequest.Builder unRegisterClientBuilder = ClientBroker.CbUnRegisterClientRequest.newBuilder();
                unRegisterClientBuilder.setCommonHeader(commonHeader);
                unRegisterClientBuilder.setClientId(com.google.protobuf.ByteString.copyFromUtf8(message.getClientId()+'\0'));
                // putGet selects the role: 0 puts the group into the producer-group field, and any
                // other value, for example 1, puts it into the consumer-group field. Exactly one
                // of the two is ever set.
                if(0 == message.getPutGet()) {
                    unRegisterClientBuilder.setProducerGroup(com.google.protobuf.ByteString.copyFromUtf8(message.getGroupName()+'\0'));
                } else {
                    unRegisterClientBuilder.setConsumerGroup(com.google.protobuf.ByteString.copyFromUtf8(message.getGroupName()+'\0'));
                }
                ClientBroker.CbUnRegisterClientRequest unRegisterClient = unRegisterClientBuilder.build();
                body = unRegisterClient.toByteArray();
                length = body.length;
                break;
            }
            case 2023: {
                ClientBroker.CbHandshakeReq.Builder cbHandshakeReq = ClientBroker.CbHandshakeReq.newBuilder();
                cbHandshakeReq.setCommonHeader(commonHeader);
                ClientBroker.CbHandshakeReq cbAgreementVersion = cbHandshakeReq.build();
                length = cbAgreementVersion.toByteArray().length;
                body = cbAgreementVersion.toByteArray();
                break;
            }
            // Five command types share one producer send encoding. They differ only in the type
            // number copied onto the command at the end.
            case MessageUtils.SEND_MESSAGE_COMMAND:
            case 2110:
            case 2112:
            case 2114:
            case 2116: {
                MessageRequest messageRequest = (MessageRequest) message;
                ClientBroker.CbProducerSendMessageReq.Builder cbProducerSendMessage = ClientBroker.CbProducerSendMessageReq.newBuilder();
                cbProducerSendMessage.setCommonHeader(commonHeader);
                // A null or empty message list skips batching, but the request is still built with
                // the group, client id and oneway flag.
                if(CollectionUtils.isNotEmpty(messageRequest.getMessageRequest())) {
                    // Buffers are grouped by topic, and each group becomes one
                    // ProducerMessageBuffer. For example, buffers with topics A, B, A give two
                    // entries, and A's holds the first and third message in their original order.
                    // The order of the groups themselves follows the map's iteration and is not
                    // fixed.
                    Map<String, List<MessageBuffer>> messageRequestMap = messageRequest.getMessageRequest().stream()
                                    .collect(Collectors.groupingBy(CommonMessage::getTopic));
                    for(List<MessageBuffer> messageBuffers: messageRequestMap.values()) {
                        ClientBroker.ProducerMessageBuffer producerMessageBuffer=getProducerMessageBuffer(messageBuffers);
                        cbProducerSendMessage.addMessages(producerMessageBuffer);
                    }
                }
                ClientBroker.ClientResource.Builder cr = ClientBroker.ClientResource.newBuilder();
                // Client id and group are encoded with String.getBytes, the platform default
                // charset, and are NUL-terminated like the other string fields.
                cr.setClientId(com.google.protobuf.ByteString.copyFrom((messageRequest.getClientId()+'\0').getBytes()));
                cr.setGroupName(com.google.protobuf.ByteString.copyFrom((messageRequest.getGroupName()+'\0').getBytes()));
                cbProducerSendMessage.setGroup(cr.build());
                cbProducerSendMessage.setIsOneway(messageRequest.isOneway());
                ClientBroker.CbProducerSendMessageReq cbProducerSendMessageReq = cbProducerSendMessage.build();
                // Length is taken from getSerializedSize without serializing, and body stays null.
                // The message object is passed through setMessageLite, so its bytes are produced
                // later by whatever writes the command.
                length = cbProducerSendMessageReq.getSerializedSize();
                remotingCommand.setMessageLite(cbProducerSendMessageReq);
                break;
            }
            case 2034:{
                // Pull request that names topic, domain, group, client id and a start offset made
                // of consume-queue offset and raft entry index. It also carries batch size,
                // timeout, auto-ack flag and consume mode.
                PullMessageReq pullMessageReq = (PullMessageReq)message;
                ClientBroker.Resource.Builder resorceBuilder = ClientBroker.Resource.newBuilder();
                resorceBuilder.setTopic(com.google.protobuf.ByteString.copyFromUtf8(pullMessageReq.getTopic()+'\0'));
                resorceBuilder.setDomain(com.google.protobuf.ByteString.copyFromUtf8(pullMessageReq.getDomain()+'\0'));
                ClientBroker.ClientResource.Builder clientResourceBuilder = ClientBroker.ClientResource.newBuilder();
                clientResourceBuilder.setGroupName(com.google.protobuf.ByteString.copyFromUtf8(pullMessageReq.getGroupName()+'\0'));
                clientResourceBuilder.setClientId(com.google.protobuf.ByteString.copyFromUtf8(pullMessageReq.getClientId()+'\0'));
                CommonHeader.MessageOffset.Builder offsetBuilder = CommonHeader.MessageOffset.newBuilder();
                offsetBuilder.setConsumequeueOffset(pullMessageReq.getOffset().getConsumequeueOffset());
                offsetBuilder.setRaftEntryIndex(pullMessageReq.getOffset().getRaftEntryIndex());
                ClientBroker.CbConsumerPullMsgReq.Builder consumerPullBuilder = ClientBroker.CbConsumerPullMsgReq.newBuilder();
                consumerPullBuilder.setCommonHeader(commonHeader);
                consumerPullBuilder.setPullNum(pullMessageReq.getPullNum());
                consumerPullBuilder.setPullMode(pullMessageReq.getOffset().getConsumequeueOffset());
                consumerPullBuilder.setTopic(resorceBuilder.build());
                consumerPullBuilder.setGroup(clientResourceBuilder.build());
                consumerPullBuilder.setTimeout(pullMessageReq.getTimeout());
                consumerPullBuilder.setAutoAck(pullMessageReq.isAutoCommit());
                // The numeric consume mode on the request is mapped to the protobuf enum by
                // ConsumeModel.getConsumeModel.
                consumerPullBuilder.setConsumeMode(ConsumeModel.getConsumeModel(pullMessageReq.getConsumeModeInt()));
                consumerPullBuilder.setOffset(offsetBuilder.build());
                ClientBroker.CbConsumerPullMsgReq consumerPullReq = consumerPullBuilder.build();
                body = consumerPullReq.toByteArray();
                length = body.length;
                break;
            }
            case 2032: {
                // Client-id lookup by group only; no domain or topic is sent.
                ClientBroker.CbTopicClientIdRequest.Builder topicClientIdRequestBuilder = ClientBroker.CbTopicClientIdRequest.newBuilder();
                topicClientIdRequestBuilder.setCommonHeader(commonHeader);
                topicClientIdRequestBuilder.setGroup(com.google.protobuf.ByteString.copyFromUtf8(message.getGroupName()+'\0'));
                ClientBroker.CbTopicClientIdRequest topicClientIdRequest = topicClientIdRequestBuilder.build();
                body = topicClientIdRequest.toByteArray();
                length = body.length;
                break;
            }
            case 2031: {
                // Rollback reuses PullMessageReq but reads only topic, domain, group and client
                // id. The pull offsets, count and timeout on the same object are not sent.
                PullMessageReq pullMessageRollbackReq = (PullMessageReq)message;
                ClientBroker.Resource.Builder topicRollbackBuilder =ClientBroker.Resource.newBuilder();
                topicRollbackBuilder.setTopic(com.google.protobuf.ByteString.copyFromUtf8(pullMessageRollbackReq.getTopic()+'\0'));
                topicRollbackBuilder.setDomain(com.google.protobuf.ByteString.copyFromUtf8(pullMessageRollbackReq.getDomain()+'\0'));
                ClientBroker.ClientResource.Builder groupRollbackBuilder = ClientBroker.ClientResource.newBuilder();
                groupRollbackBuilder.setGroupName(com.google.protobuf.ByteString.copyFromUtf8(pullMessageRollbackReq.getGroupName()+'\0'));
                groupRollbackBuilder.setClientId(com.google.protobuf.ByteString.copyFromUtf8(pullMessageRollbackReq.getClientId()+'\0'));
                ClientBroker.CbConsumerMsgRollbackReq.Builder msgRollbackReqBuilder = ClientBroker.CbConsumerMsgRollbackReq.newBuilder();
                msgRollbackReqBuilder.setCommonHeader(commonHeader);
                msgRollbackReqBuilder.setTopic(topicRollbackBuilder.build());
                msgRollbackReqBuilder.setGroup(groupRollbackBuilder.build());
                ClientBroker.CbConsumerMsgRollbackReq msgRollbackReq = msgRollbackReqBuilder.build();
                body = msgRollbackReq.toByteArray();
                length = body.length;
                break;
            }
            case 2029: {
                MessageServerMsgId serverMsgId = (MessageServerMsgId) message;
                // Fetch by server-side message id. The id is split into raft term, raft entry
                // index and offset within the entry, and exactly one such id is added per request.
                ClientBroker.CbFetchMessageByOffsetMsgIdReq.Builder fetchMsgByIdBuilder = ClientBroker.CbFetchMessageByOffsetMsgIdReq.newBuilder();
                fetchMsgByIdBuilder.setCommonHeader(commonHeader);
                ClientBroker.OffsetMsgId.Builder offsetMsgId = ClientBroker.OffsetMsgId.newBuilder();
                offsetMsgId.setRaftTerm(serverMsgId.getRaftTerm());
                offsetMsgId.setRaftEntryIndex(serverMsgId.getRaftEntryIndex());
                offsetMsgId.setEntryMsgOffset(serverMsgId.getEntryMsgOffset());
                fetchMsgByIdBuilder.addOffsetMsgId(offsetMsgId);
                ClientBroker.CbFetchMessageByOffsetMsgIdReq cbFetchByMsgIdReq = fetchMsgByIdBuilder.build();
                length = cbFetchByMsgIdReq.toByteArray().length;
                body = cbFetchByMsgIdReq.toByteArray();
                break;
            }
            case 2060: {
                // One Consumer entry per namespace, topic and group triple. The namespace is sent
                // in the domain field.
                MessageConsumerStats consumerStats = (MessageConsumerStats)message;
                Metrics.CbConsumerStatsReq.Builder consumerStatsBuild = Metrics.CbConsumerStatsReq.newBuilder();
                consumerStatsBuild.setCommonHeader(commonHeader);
                List<NsTopicGroup> nsTopicGroupList = consumerStats.getNsTopicGroupList();
                for(NsTopicGroup nsTopicGroup: nsTopicGroupList) {
                    Metrics.Consumer.Builder consumer =  Metrics.Consumer.newBuilder();
                    consumer.setDomain(ByteString.copyFromUtf8(nsTopicGroup.getNamespace()+'\0'));
                    consumer.setTopic(ByteString.copyFromUtf8(nsTopicGroup.getTopic()+'\0'));
                    consumer.setGroup(ByteString.copyFromUtf8(nsTopicGroup.getGroup()+'\0'));
                    consumerStatsBuild.addConsumer(consumer);
                }
                Metrics.CbConsumerStatsReq consumerStatsReq = consumerStatsBuild.build();
                length = consumerStatsReq.toByteArray().length;
                body = consumerStatsReq.toByteArray();
                break;
            }
            case 2062: {
                MessageClientId clientIds = (MessageClientId)message;
                Metrics.CbFetchClientInstanceReq.Builder clientIdBuild = Metrics.CbFetchClientInstanceReq.newBuilder();
                clientIdBuild.setCommonHeader(commonHeader);
                List<String> list = clientIds.getClientIds();
                // A null or empty id list sends the header only. Each id goes into a repeated
                // string field as given, with no NUL appended.
                if(list != null && !list.isEmpty()) {
                    for(String clientId:list) {
                        clientIdBuild.addClientid(clientId);
                    }
                }
                Metrics.CbFetchClientInstanceReq fetchClientInstanceReq = clientIdBuild.build();
                length = fetchClientInstanceReq.toByteArray().length;
                body = fetchClientInstanceReq.toByteArray();
                break;
            }
            // Unlisted command types produce a command with no body.
            default:
                break;
        }
        // Shared tail for every case: these fields come straight from the message, whichever
        // branch ran. RequestInfo keeps a reference to the original message alongside the encoded
        // command.
        remotingCommand.setLength(length);
        remotingCommand.setBody(body);
        remotingCommand.setCommandType(message.getCommandType());
        remotingCommand.setVerNo(message.getVerNo());
        remotingCommand.setTopic(message.getTopic());
        remotingCommand.setRequestInfo(new RequestInfo(message));
        return remotingCommand;
    }
    
    /**
     * Credentials are added only when non-blank. Each is keyed by the attribute-type enum constant
     * name plus NUL. For example, a username of "u" with a blank password yields one ACCESS_KEY
     * attribute. The version is always set.
     */
    private static CommonHeader.Common getCommonHeader(CommonMessage message) {
        CommonHeader.Common.Builder commonHeaderBuilder = CommonHeader.Common.newBuilder();
        if(!UtilAll.isBlank(message.getUsername())){
            commonHeaderBuilder.addAttrs(CommonHeader.KeyValueAttr.newBuilder()
                    .setKey(com.google.protobuf.ByteString.copyFromUtf8(CommonHeader.HtpAttrType.ACCESS_KEY.name()+'\0'))
                    .setValue(com.google.protobuf.ByteString.copyFromUtf8(message.getUsername()+'\0')).build());
        }
        if(!UtilAll.isBlank(message.getPassword())){
            commonHeaderBuilder.addAttrs(CommonHeader.KeyValueAttr.newBuilder()
                    .setKey(com.google.protobuf.ByteString.copyFromUtf8(CommonHeader.HtpAttrType.ACCESS_SEC.name()+'\0'))
                    .setValue(com.google.protobuf.ByteString.copyFromUtf8(message.getPassword()+'\0')).build());
        }
        commonHeaderBuilder.setVersion(message.getVersion());
        return commonHeaderBuilder.build();
    }


    /**
     * Admin command builder that ignores CommonMessage entirely. Every authentication property
     * becomes a header attribute, and every map entry except "version" becomes a request
     * attribute. The command type is fixed at 2100, and topic, verNo and request info are not set
     * on the result.
     */
    public static RemotingCommand MessageEncoderToRemotingCommand(Map<String ,Object> attrsMap,Properties authPro) {
        RemotingCommand remotingCommand = new RemotingCommand();
        HtpAdmin.HtpAdminCmdReq.Builder htpAdminReq = HtpAdmin.HtpAdminCmdReq.newBuilder();
        CommonHeader.Common.Builder headerBuilder = CommonHeader.Common.newBuilder();
        if(authPro != null) {
            Enumeration<Object> keys = authPro.keys();
            while (keys.hasMoreElements()) {
                // Property keys are cast to String, so a non-string key in the Properties object
                // throws ClassCastException.
                String key = (String) keys.nextElement();
                CommonHeader.KeyValueAttr.Builder builder = CommonHeader.KeyValueAttr.newBuilder();
                builder.setKey(com.google.protobuf.ByteString.copyFromUtf8(key+'\0'));
                builder.setValue(com.google.protobuf.ByteString.copyFromUtf8(authPro.getProperty(key)+'\0'));
                headerBuilder.addAttrs(builder);
            }
        }
        // A "version" entry must be an Integer, or the cast fails. Without the entry the header
        // keeps the protobuf default version.
        if(attrsMap.get("version") != null) headerBuilder.setVersion((Integer) attrsMap.get("version"));
        htpAdminReq.setCommonHeader(headerBuilder.build());
        // Attributes are appended after the header is built, so the header's attributes and the
        // request's attributes are separate lists.
        assembledKV(attrsMap,htpAdminReq);
        // only the auth keys are logged, never their values
        log.debug("attrsMap:[{}], authPro:[{}]",attrsMap,authPro != null ? authPro.keySet() : null);
        HtpAdmin.HtpAdminCmdReq adminCmdReq = htpAdminReq.build();
        byte[] body = adminCmdReq.toByteArray();
        remotingCommand.setLength(body.length);
        remotingCommand.setBody(body);
        remotingCommand.setCommandType(2100);
        return remotingCommand;
    }

    /**
     * Each map entry becomes one HtpAttr. Unlike header attributes, names and values here are not
     * NUL-terminated. The REQUEST_DATA entry must hold a byte array, and every other entry must
     * hold a String, or the cast fails.
     */
    private static void assembledKV(Map<String, Object> attrsMap,HtpAdmin.HtpAdminCmdReq.Builder htpAdminReq) {
        Set<String> keySet = attrsMap.keySet();
        for(String key : keySet){
            CommonHeader.HtpAttr.Builder kvAttr = CommonHeader.HtpAttr.newBuilder();
            kvAttr.setName(com.google.protobuf.ByteString.copyFromUtf8(key));
            // "version" is skipped because the caller already placed it in the common header. The
            // builder created for it above is simply dropped.
            if("version".equals(key)) continue;
            if(CommonHeader.HtpAttrType.REQUEST_DATA.name().equals(key)){
                byte[] value = (byte[]) attrsMap.get(key);
                // Raw request data is copied byte for byte, with no charset conversion or
                // terminator.
                kvAttr.setValue(com.google.protobuf.ByteString.copyFrom(value));

            }else {
                String value = (String) attrsMap.get(key);
                kvAttr.setValue(com.google.protobuf.ByteString.copyFromUtf8(value));
            }
            htpAdminReq.addAttrs(kvAttr);
        }
    }

    /**
     * Builds one batch for a single topic, with one MessageBuffer per input message in list order.
     * The list must be non-empty because the topic resource is read from its first element. Groups
     * produced by groupingBy always satisfy this.
     */
    private static ClientBroker.ProducerMessageBuffer getProducerMessageBuffer(List<MessageBuffer> messageBuffers) {
        ClientBroker.ProducerMessageBuffer.Builder producerMessageBuffer = ClientBroker.ProducerMessageBuffer.newBuilder();
        for(MessageBuffer msg:messageBuffers){
            ClientBroker.MessageBuffer.Builder messageBuffer = ClientBroker.MessageBuffer.newBuilder();
            // Optional string fields are set only when non-blank and are encoded with getBytes
            // without a NUL terminator, unlike the resource names.
            if(!UtilAll.isBlank(msg.getUserAttr())){
                messageBuffer.setUserAttr(com.google.protobuf.ByteString.copyFrom((msg.getUserAttr().getBytes())));
            }
            // unsafeWrap shares the body array instead of copying it. The caller's byte array must
            // stay unchanged until the request has been serialized, or the sent payload changes
            // with it.
            messageBuffer.setData(com.google.protobuf.UnsafeByteOperations.unsafeWrap(msg.getBody()));
            ClientBroker.SystemProperties.Builder systemPropertiesBuilder = ClientBroker.SystemProperties.newBuilder();
            com.pelbevia.client.remoting.common.SystemProperties systemProperties = msg.getSystemProperties();
            if(!UtilAll.isBlank(systemProperties.getTag())){
                systemPropertiesBuilder.setTag(com.google.protobuf.ByteString.copyFrom((systemProperties.getTag().getBytes())));
            }
            // Nullable numeric properties are set only when present, so an absent delay level or
            // reconsume count stays unset rather than zero.
            if(systemProperties.getDelayLevel() != null){
                systemPropertiesBuilder.setDelayLevel(systemProperties.getDelayLevel());
            }
            if(!UtilAll.isBlank(systemProperties.getMsgId())){
                systemPropertiesBuilder.setMessageId(com.google.protobuf.ByteString.copyFrom((systemProperties.getMsgId().getBytes())));
            }
            if(!UtilAll.isBlank(systemProperties.getTag())){
                systemPropertiesBuilder.setTag(com.google.protobuf.ByteString.copyFrom((systemProperties.getTag().getBytes())));
            }
            if(systemProperties.getReconsumeTimes() != null) {
                systemPropertiesBuilder.setReconsumTimes(systemProperties.getReconsumeTimes());
            }
            if(systemProperties.getDeadLetterQueue() != null) {
                // A dead-letter entry carries the original message id and its own domain and topic
                // resource. Those two names are NUL-terminated like other resource names.
                ClientBroker.DeadLetterQueue.Builder deadLetterQueueBuilder = ClientBroker.DeadLetterQueue.newBuilder();
                deadLetterQueueBuilder.setMessageId(systemProperties.getDeadLetterQueue().getMessageId());
                ClientBroker.Resource.Builder deadLetterQueueResource = ClientBroker.Resource.newBuilder();
                deadLetterQueueResource.setDomain(com.google.protobuf.ByteString.copyFrom((systemProperties.getDeadLetterQueue().getTopic().getDomain()+'\0').getBytes()));
                deadLetterQueueResource.setTopic(com.google.protobuf.ByteString.copyFrom((systemProperties.getDeadLetterQueue().getTopic().getTopic()+'\0').getBytes()));
                deadLetterQueueBuilder.setTopic(deadLetterQueueResource.build());
                systemPropertiesBuilder.setDeadLetterQueue(deadLetterQueueBuilder.build());
            }
            if(!UtilAll.isBlank(systemProperties.getSourceTopic())){
                systemPropertiesBuilder.setSourceTopic(com.google.protobuf.ByteString.copyFrom((systemProperties.getSourceTopic().getBytes())));
            }
            if(!UtilAll.isBlank(systemProperties.getSourceDomain())){
                systemPropertiesBuilder.setSourceDomain(com.google.protobuf.ByteString.copyFrom((systemProperties.getSourceDomain().getBytes())));
            }
            // Delivery time is sent only when positive; zero or negative means none and leaves the
            // field unset.
            if(systemProperties.getDeliverTime() > 0){
                systemPropertiesBuilder.setDeliveryTime(systemProperties.getDeliverTime());
            }
            // Send time is always written, even when it is zero.
            systemPropertiesBuilder.setSendTime(systemProperties.getSendTime());
            messageBuffer.setSystemAttr(systemPropertiesBuilder.build());
            producerMessageBuffer.addMessage(messageBuffer);
        }
        ClientBroker.Resource.Builder resource = ClientBroker.Resource.newBuilder();
        // The domain and topic come from the first buffer only. Because grouping was by topic,
        // every buffer shares that topic, but the batch is sent under the first buffer's domain.
        resource.setDomain(com.google.protobuf.ByteString.copyFrom((messageBuffers.get(0).getDomain()+'\0').getBytes()));
        resource.setTopic(com.google.protobuf.ByteString.copyFrom((messageBuffers.get(0).getTopic()+'\0').getBytes()));
        producerMessageBuffer.setTopic(resource.build());
        return producerMessageBuffer.build();
    }
}
