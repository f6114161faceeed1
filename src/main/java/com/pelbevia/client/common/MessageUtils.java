package com.pelbevia.client.common;

import com.alibaba.fastjson.JSON;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerAckRequest;
import com.pelbevia.client.consumer.common.DownloadRequest;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import com.pelbevia.client.consumer.common.RollbackByTimeRequest;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.message.ConsumerRollBack;
import com.pelbevia.client.message.DownloadFileRequest;
import com.pelbevia.client.message.FileRequest;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageBuffer;
import com.pelbevia.client.message.MessageRequest;
import com.pelbevia.client.message.QueryGroupProgressRequest;
import com.pelbevia.client.message.Request;
import com.pelbevia.client.message.SplitFileMessage;
import com.pelbevia.client.message.TopicExistRequest;
import com.pelbevia.client.message.TopicUpdateRequest;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.DeadLetterQueue;
import com.pelbevia.client.remoting.common.Resource;
import com.pelbevia.client.remoting.common.SystemProperties;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.common.RequestorResp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds the request objects that MessageEncoderUtils encodes. Each builder fills exactly what the
 * encoder reads for its command; commands the encoder has no case for (registration, file,
 * request/reply and offset commands) go out header-only, so their builders fill only the common
 * fields.
 */
public class MessageUtils {

    /**
     * Command type of a send request (CbProducerSendMessageReq); single and batch sends both use it.
     */
    public static final int SEND_MESSAGE_COMMAND = 2004;

    /**
     * Command type of the topic offset lookup by time (begin/end/timestamp). No wire format is
     * defined for it, so the request is sent header-only.
     */
    public static final int OFFSET_FETCH_COMMAND = 6013;

    /**
     * Generic builder: copies the command type, credentials and every routing field of the
     * BuildMessage (client id, domain, topic, cluster, broker name, raft id, group, putGet).
     */
    public static CommonMessage bulidMessage(BuildMessage buildMessage) {
        CommonMessage message = new CommonMessage();
        // The command type is copied as-is, including 0.
        fillCommon(message, buildMessage);
        return message;
    }

    /**
     * Pull request (2034): the suspend time in seconds becomes the request timeout, the offset
     * carries the pull mode.
     */
    public static PullMessageReq bulidMessage(PullMessageRequest request, int commandType) {
        PullMessageReq message = new PullMessageReq();
        message.setCommandType(commandType);
        message.setClientId(request.getClientId());
        message.setTopic(request.getTopic());
        message.setDomain(request.getDomain());
        message.setGroupName(request.getGroupName());
        message.setBrokerName(request.getBrokerName());
        // Consume-side requests (pull, ack, consumer registration) use putGet 1; send-side
        // requests use 0.
        message.setPutGet(1);
        message.setOffset(request.getOffset());
        message.setPullNum(request.getPullNum());
        // The value is passed without unit conversion.
        message.setTimeout(request.getSuspendTimeout());
        message.setAutoCommit(request.isAutoCommit());
        message.setConsumeModeInt(request.getConsumeModeInt());
        return message;
    }

    /**
     * Request/reply cluster messages (commands 6-15); the service name, when given, is kept as the
     * topic.
     */
    public static CommonMessage bulidRequestReplyMessage(BuildMessage buildMessage, String srvName) {
        CommonMessage message = bulidMessage(buildMessage);
        // With a null service name the topic from the BuildMessage is kept.
        if (srvName != null) {
            message.setTopic(srvName);
        }
        return message;
    }

    @Deprecated
    public static CommonMessage registerAndUnRegisterConsumer(String clientId, String groupName, String topic, String consumerId,
                                                              String domain, ModeType type, SubscribeType subscribeType,
                                                              int commandType, long identifier) {
        CommonMessage message = new CommonMessage();
        message.setCommandType(commandType);
        message.setClientId(clientId);
        message.setGroupName(groupName);
        message.setTopic(topic);
        message.setDomain(domain);
        message.setPutGet(1);
        return message;
    }

    @Deprecated
    public static CommonMessage registerAndUnRegisterServer(String clientId, String consumerId, String svcname,
                                                            int commandType, long identifier) {
        CommonMessage message = new CommonMessage();
        message.setCommandType(commandType);
        message.setClientId(clientId);
        message.setTopic(svcname);
        message.setPutGet(1);
        return message;
    }

    @Deprecated
    public static CommonMessage registerProducer(String clientId, String domain, ModeType modeType, String topic,
                                                 String producerId, int commandType, long identifier) {
        CommonMessage message = new CommonMessage();
        message.setCommandType(commandType);
        message.setClientId(clientId);
        message.setDomain(domain);
        message.setTopic(topic);
        message.setPutGet(0);
        return message;
    }

    @Deprecated
    public static CommonMessage registerAndUnRegisterRequest(String clientId, String producerId, int commandType, long identifier) {
        CommonMessage message = new CommonMessage();
        message.setCommandType(commandType);
        message.setClientId(clientId);
        return message;
    }

    /**
     * Ack request (2036): one entry per offset of the ack.
     */
    public static ConsumerAckRequest bulidConsumerMessageAck(ConsumerAck consumerAck, int commandType) {
        ConsumerAckRequest message = new ConsumerAckRequest();
        message.setCommandType(commandType);
        message.setDomain(consumerAck.getDomain());
        message.setTopic(consumerAck.getTopic());
        message.setGroupName(consumerAck.getGroupName());
        message.setClientId(consumerAck.getClientId());
        message.setPutGet(1);
        // With null offsets the request keeps its own default offsets.
        if (consumerAck.getOffsets() != null) {
            message.setOffset(consumerAck.getOffsets());
        }
        return message;
    }

    @Deprecated
    public static RollbackByTimeRequest bulidRollBackMessage(ConsumerRollBack rollBack, int commandType) {
        RollbackByTimeRequest message = new RollbackByTimeRequest();
        message.setCommandType(commandType);
        message.setDomain(rollBack.getDomain());
        message.setTopic(rollBack.getTopic());
        message.setGroupName(rollBack.getGroupName());
        message.setClusterName(rollBack.getClusterName());
        message.setTimestamp(rollBack.getTimestamp());
        return message;
    }

    /**
     * Reply to a requestor; the caller sets the command type (1519).
     */
    public static Request getRequestResponseMessage(RequestorResp resp) {
        return new Request();
    }

    /**
     * Request message; the caller sets the command type (1019).
     */
    public static Request getRequestMessage(RequestMessage msg, String clientId, String producerId) {
        Request request = new Request();
        request.setClientId(clientId);
        request.setPutGet(0);
        return request;
    }

    /**
     * Progress query (2039) for the comma-separated group names.
     */
    public static QueryGroupProgressRequest getQueryGroupProgressRequest(String domain, String topic, String consumerGroupNames) {
        QueryGroupProgressRequest message = new QueryGroupProgressRequest();
        message.setCommandType(2039);
        message.setDomain(domain);
        message.setTopic(topic);
        // The result is never null; a null name list gives an empty list.
        List<String> groupNames = new ArrayList<>();
        if (consumerGroupNames != null) {
            // Names are trimmed and blank entries dropped; for example, "a, ,b," gives [a, b].
            for (String groupName : consumerGroupNames.split(",")) {
                if (!groupName.trim().isEmpty()) {
                    groupNames.add(groupName.trim());
                }
            }
        }
        message.setGroupNames(groupNames);
        return message;
    }

    /**
     * Send request (2004 unless the BuildMessage names a type) carrying the one message. Client id,
     * group, domain and credentials come from the BuildMessage.
     */
    public static MessageRequest buildSendMessage(Message msg, BuildMessage buildMessage, CommunicationMode mode) {
        MessageRequest request = new MessageRequest();
        // fillCommon overwrites the command type, so the default below must come after it.
        fillCommon(request, buildMessage);
        // 0 means the BuildMessage named no command type.
        if (request.getCommandType() == 0) {
            request.setCommandType(SEND_MESSAGE_COMMAND);
        }
        // putGet and topic are set after fillCommon so they override the BuildMessage's values;
        // the topic always comes from the message.
        request.setPutGet(0);
        request.setTopic(msg.getTopic());
        request.setCommunicationMode(mode);
        List<MessageBuffer> buffers = new ArrayList<>(1);
        // The dead-letter topic comes from the BuildMessage here, but from the client config in a
        // batch.
        buffers.add(toMessageBuffer(msg, buildMessage.getDomain(), buildMessage.getDeadLetterTopic()));
        request.setMessageRequest(buffers);
        return request;
    }

    /**
     * Batch send request (2004): one buffer per message; the encoder groups them by topic. The
     * client id and credentials come from the client config, the group from the batch.
     */
    public static MessageRequest buildBatchMessage(BatchMessage message, String domain, ClientConfig clientConfig) {
        MessageRequest request = new MessageRequest();
        request.setCommandType(SEND_MESSAGE_COMMAND);
        request.setClientId(clientConfig.getClientId());
        request.setUsername(clientConfig.getUsername());
        request.setPassword(clientConfig.getPassword());
        request.setGroupName(message.getProducerGroup());
        request.setDomain(domain);
        request.setPutGet(0);
        List<MessageBuffer> buffers = new ArrayList<>(message.getMessages().size());
        for (Message msg : message.getMessages()) {
            buffers.add(toMessageBuffer(msg, domain, clientConfig.getDeadLetterTopic()));
        }
        // The request topic is that of the first message; an empty batch leaves the topic unset
        // and sends an empty buffer list.
        if (!buffers.isEmpty()) {
            request.setTopic(buffers.get(0).getTopic());
        }
        request.setMessageRequest(buffers);
        return request;
    }

    /**
     * File piece send; the command type and client id come from the BuildMessage.
     */
    public static FileRequest bulidFileMessage(SplitFileMessage msg, BuildMessage buildMessage) {
        FileRequest request = new FileRequest();
        // Only the common fields are filled.
        fillCommon(request, buildMessage);
        return request;
    }

    @Deprecated
    public static DownloadFileRequest bulidDownloadMessage(DownloadRequest request, int commandType) {
        DownloadFileRequest message = new DownloadFileRequest();
        message.setCommandType(commandType);
        return message;
    }

    @Deprecated
    public static TopicUpdateRequest bulidTopicUpdateRequest(BuildMessage buildMessage, List<CNTopicZoneInfo> infoList) {
        TopicUpdateRequest request = new TopicUpdateRequest();
        fillCommon(request, buildMessage);
        return request;
    }

    @Deprecated
    public static TopicExistRequest bulidTopicPullRequest(BuildMessage buildMessage, List<CNTopicZoneDataInfo> dataInfoList) {
        TopicExistRequest request = new TopicExistRequest();
        fillCommon(request, buildMessage);
        return request;
    }

    /**
     * Begin (-1) or end (-2) offset lookup of the topics.
     */
    public static CommonMessage buildOffsetFetchMessage(Collection<String> topics, String domain, Integer timestamp, String clientId) {
        CommonMessage message = new CommonMessage();
        message.setCommandType(OFFSET_FETCH_COMMAND);
        message.setDomain(domain);
        message.setClientId(clientId);
        return message;
    }

    /**
     * Offset lookup by timestamp per topic.
     */
    public static CommonMessage buildOffsetFetchMessage(Map<String, Integer> topicToTimestamp, String domain, String clientId) {
        CommonMessage message = new CommonMessage();
        message.setCommandType(OFFSET_FETCH_COMMAND);
        message.setDomain(domain);
        message.setClientId(clientId);
        return message;
    }

    private static void fillCommon(CommonMessage message, BuildMessage buildMessage) {
        // A later builder may replace this value; buildSendMessage replaces 0 with 2004.
        message.setCommandType(buildMessage.getCommandType());
        message.setClientId(buildMessage.getClientId());
        message.setUsername(buildMessage.getUsername());
        message.setPassword(buildMessage.getPassword());
        message.setDomain(buildMessage.getDomain());
        message.setTopic(buildMessage.getTopic());
        message.setClusterName(buildMessage.getClusterName());
        message.setBrokerName(buildMessage.getBrokerName());
        message.setRaftId(buildMessage.getRaftId());
        message.setGroupName(buildMessage.getGroupname());
        message.setPutGet(buildMessage.getPutGet());
    }

    /**
     * Wire form of one message. Its system properties are shared with the message, so the send time
     * stamped here is also seen on the message. Attributes set as a map travel as their JSON text.
     * A configured dead-letter topic is attached as the message's dead-letter queue.
     */
    private static MessageBuffer toMessageBuffer(Message msg, String domain, String deadLetterTopic) {
        SystemProperties systemProperties = msg.getSystemProperties();
        // The send time is stamped only when it is not positive, so building the same message
        // again keeps its first send time.
        if (systemProperties.getSendTime() <= 0) {
            systemProperties.setSendTime(System.currentTimeMillis());
        }
        // With no dead-letter topic any queue already on the properties is left alone. Otherwise
        // it is replaced on every build, using the msgId held at that moment.
        if (!UtilAll.isBlank(deadLetterTopic)) {
            systemProperties.setDeadLetterQueue(new DeadLetterQueue(systemProperties.getMsgId(), new Resource(domain, deadLetterTopic)));
        }
        MessageBuffer buffer = new MessageBuffer();
        buffer.setTopic(msg.getTopic());
        buffer.setDomain(domain);
        buffer.setBody(msg.getBody());
        buffer.setSystemProperties(systemProperties);
        // A userAttr string takes precedence, and the attribute map is then ignored.
        if (!UtilAll.isBlank(msg.getUserAttr())) {
            buffer.setUserAttr(msg.getUserAttr());
        } else {
            Map<String, Object> attr = msg.getAttr();
            // An empty map leaves the buffer without user attributes.
            if (!attr.isEmpty()) {
                buffer.setUserAttr(JSON.toJSONString(attr));
            }
        }
        return buffer;
    }
}
