package com.pelbevia.client.remoting.protocol;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.Metrics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One HTP frame. All integers are big-endian:
 * <pre>
 *   int  length        bytes after this field
 *   int  commandType
 *   int  opaque        request id; a response carries the opaque of its request
 *   byte flag          0 = request, 1 = response, 2 = one-way request
 *   int  statusCode    responses: ResponseCode numbers, SUCCESS = 0
 *   int  verNo
 *   int  remarkLength  then the remark in UTF-8; -1 = null remark
 *   int  bodyLength    then the body: the body array, or else the MessageLite serialized; -1 = no body
 * </pre>
 * The body is a protobuf message chosen by the command type (request or response side, see the two
 * parser tables). topic, brokerName and requestInfo are client-side only and not on the wire; the
 * length property is the body length set by the encoder.
 */
public class RemotingCommand {
    private static final Logger log = LoggerFactory.getLogger(RemotingCommand.class);

    private static final byte FLAG_REQUEST = 0;
    private static final byte FLAG_RESPONSE = 1;
    private static final byte FLAG_ONEWAY = 2;

    /** Bytes of the fixed part after the length field: type, opaque, flag, status, verNo, remark length, body length. */
    private static final int FIXED_PART = 4 + 4 + 1 + 4 + 4 + 4 + 4;

    /**
     * Shared by every command in the process. The first command gets 1, and after
     * Integer.MAX_VALUE the ids wrap to negative values.
     */
    private static final AtomicInteger requestId = new AtomicInteger(0);

    /**
     * Keyed by command type. A type missing from the table makes getMessage() return null.
     */
    private static final Map<Integer, Parser<? extends MessageLite>> REQUEST_PARSERS = new HashMap<>();
    private static final Map<Integer, Parser<? extends MessageLite>> RESPONSE_PARSERS = new HashMap<>();

    static {
        REQUEST_PARSERS.put(1, ClientNamesvr.CnTopicRouteReq.parser());
        REQUEST_PARSERS.put(5, ClientNamesvr.CnGetAllTopicReq.parser());
        REQUEST_PARSERS.put(7, ClientNamesvr.CnGetBrokerClusterReq.parser());
        REQUEST_PARSERS.put(9, ClientNamesvr.CnGetClusterNamesReq.parser());
        REQUEST_PARSERS.put(11, ClientNamesvr.CnGetLicenseDataReq.parser());
        REQUEST_PARSERS.put(13, ClientNamesvr.CnHandshakeReq.parser());
        REQUEST_PARSERS.put(15, ClientNamesvr.CnDelBrokerNodeReq.parser());
        REQUEST_PARSERS.put(17, ClientNamesvr.CnGetCfgInfoReq.parser());
        REQUEST_PARSERS.put(2000, ClientBroker.CbHeartbeatRequest.parser());
        REQUEST_PARSERS.put(2002, ClientBroker.CbUnRegisterClientRequest.parser());
        REQUEST_PARSERS.put(MessageUtils.SEND_MESSAGE_COMMAND, ClientBroker.CbProducerSendMessageReq.parser());
        REQUEST_PARSERS.put(2110, ClientBroker.CbProducerSendMessageReq.parser());
        REQUEST_PARSERS.put(2112, ClientBroker.CbProducerSendMessageReq.parser());
        REQUEST_PARSERS.put(2114, ClientBroker.CbProducerSendMessageReq.parser());
        REQUEST_PARSERS.put(2116, ClientBroker.CbProducerSendMessageReq.parser());
        REQUEST_PARSERS.put(2023, ClientBroker.CbHandshakeReq.parser());
        REQUEST_PARSERS.put(2029, ClientBroker.CbFetchMessageByOffsetMsgIdReq.parser());
        REQUEST_PARSERS.put(2031, ClientBroker.CbConsumerMsgRollbackReq.parser());
        REQUEST_PARSERS.put(2032, ClientBroker.CbTopicClientIdRequest.parser());
        REQUEST_PARSERS.put(2034, ClientBroker.CbConsumerPullMsgReq.parser());
        REQUEST_PARSERS.put(2036, ClientBroker.CbConsumerMsgAckReq.parser());
        REQUEST_PARSERS.put(2039, ClientBroker.CbConsumerProgressQueryReq.parser());
        REQUEST_PARSERS.put(2060, Metrics.CbConsumerStatsReq.parser());
        REQUEST_PARSERS.put(2062, Metrics.CbFetchClientInstanceReq.parser());
        REQUEST_PARSERS.put(2100, HtpAdmin.HtpAdminCmdReq.parser());

        // Types 13, 15, 2000, 2002, 2031, 2032 and 2036 have no entry here, so responses to them
        // keep only the raw body.
        RESPONSE_PARSERS.put(1, ClientNamesvr.CnTopicRouteResp.parser());
        RESPONSE_PARSERS.put(5, ClientNamesvr.CnGetAllTopicResp.parser());
        RESPONSE_PARSERS.put(7, ClientNamesvr.CnGetBrokerClusterResp.parser());
        RESPONSE_PARSERS.put(9, ClientNamesvr.CnGetClusterNamesResp.parser());
        RESPONSE_PARSERS.put(11, ClientNamesvr.CnGetLicenseDataResp.parser());
        RESPONSE_PARSERS.put(17, ClientNamesvr.CnGetCfgInfoResp.parser());
        RESPONSE_PARSERS.put(MessageUtils.SEND_MESSAGE_COMMAND, ClientBroker.CbProducerSendMessageResp.parser());
        RESPONSE_PARSERS.put(2110, ClientBroker.CbProducerSendMessageResp.parser());
        RESPONSE_PARSERS.put(2112, ClientBroker.CbProducerSendMessageResp.parser());
        RESPONSE_PARSERS.put(2114, ClientBroker.CbProducerSendMessageResp.parser());
        RESPONSE_PARSERS.put(2116, ClientBroker.CbProducerSendMessageResp.parser());
        RESPONSE_PARSERS.put(2023, ClientBroker.CbHandshakeResp.parser());
        RESPONSE_PARSERS.put(2029, ClientBroker.CbFetchMessageByOffsetMsgIdResp.parser());
        RESPONSE_PARSERS.put(2034, ClientBroker.CbConsumerPullMsgResp.parser());
        RESPONSE_PARSERS.put(2039, ClientBroker.CbConsumerProgressQueryResp.parser());
        RESPONSE_PARSERS.put(2060, Metrics.CbConsumerStatsRsp.parser());
        RESPONSE_PARSERS.put(2062, Metrics.CbFetchClientInstanceRsp.parser());
        RESPONSE_PARSERS.put(2100, HtpAdmin.HtpAdminCmdResp.parser());
    }

    private int commandType;
    private int opaque;
    private byte flag = FLAG_REQUEST;
    private int statusCode;
    private int verNo;
    private String remark;
    /**
     * Set by decode to the body length. encode neither reads nor sets it.
     */
    private int length;
    private byte[] body;
    private MessageLite messageLite;
    private String topic;
    private String brokerName;
    private RequestInfo requestInfo;
    /** The parsed body, filled on the first getMessage(). */
    private Object message;

    /**
     * Each new command takes the next opaque.
     */
    public RemotingCommand() {
        this.opaque = requestId.incrementAndGet();
    }

    /**
     * Does not advance the counter. Decoded frames and responses keep the opaque they were given.
     */
    private RemotingCommand(int opaque) {
        this.opaque = opaque;
    }

    /**
     * Changing this counter shifts the opaque of every later command.
     */
    public static AtomicInteger getRequestId() {
        return requestId;
    }

    /** A response to request: same command type and opaque, response flag set. */
    public static RemotingCommand createResponseCommand(RemotingCommand request, int statusCode, String remark) {
        // The response has no body, so it encodes -1 as the body length.
        RemotingCommand response = new RemotingCommand(request.getOpaque());
        response.setCommandType(request.getCommandType());
        response.markResponseType();
        response.setStatusCode(statusCode);
        response.setRemark(remark);
        return response;
    }

    /** The whole frame, length field included, ready to write. */
    public ByteBuffer encode() {
        byte[] remarkBytes = remark == null ? null : remark.getBytes(StandardCharsets.UTF_8);
        // A body array wins over messageLite. messageLite is serialized again on every encode.
        byte[] bodyBytes = body != null ? body : (messageLite != null ? messageLite.toByteArray() : null);
        // A null part counts 0 bytes in the length but is written as -1. That keeps null and empty
        // apart: a null remark gives -1, an empty one gives 0.
        int remarkLength = remarkBytes == null ? 0 : remarkBytes.length;
        int bodyLength = bodyBytes == null ? 0 : bodyBytes.length;
        int frameLength = FIXED_PART + remarkLength + bodyLength;
        ByteBuffer buf = ByteBuffer.allocate(4 + frameLength);
        buf.putInt(frameLength);
        buf.putInt(commandType);
        buf.putInt(opaque);
        buf.put(flag);
        buf.putInt(statusCode);
        buf.putInt(verNo);
        if (remarkBytes == null) {
            buf.putInt(-1);
        } else {
            buf.putInt(remarkBytes.length);
            buf.put(remarkBytes);
        }
        if (bodyBytes == null) {
            buf.putInt(-1);
        } else {
            buf.putInt(bodyBytes.length);
            buf.put(bodyBytes);
        }
        // Flipped so the buffer is read from position 0 up to the end of the frame.
        buf.flip();
        return buf;
    }

    /** buf holds one frame without its leading length field. */
    public static RemotingCommand decode(ByteBuffer buf) {
        int commandType = buf.getInt();
        // The opaque goes through the private constructor, so decoding consumes no request id.
        RemotingCommand cmd = new RemotingCommand(buf.getInt());
        cmd.commandType = commandType;
        cmd.flag = buf.get();
        cmd.statusCode = buf.getInt();
        cmd.verNo = buf.getInt();
        int remarkLength = buf.getInt();
        // -1 (or any negative value) leaves remark null; 0 gives an empty string.
        if (remarkLength >= 0) {
            byte[] remarkBytes = new byte[remarkLength];
            buf.get(remarkBytes);
            cmd.remark = new String(remarkBytes, StandardCharsets.UTF_8);
        }
        int bodyLength = buf.getInt();
        // A negative length leaves body null and length 0. A length past the end of the frame
        // throws BufferUnderflowException, which NettyDecoder answers by closing the channel.
        if (bodyLength >= 0) {
            byte[] bodyBytes = new byte[bodyLength];
            buf.get(bodyBytes);
            cmd.body = bodyBytes;
            cmd.length = bodyLength;
        }
        return cmd;
    }

    /**
     * The protobuf body: the request proto of the command type for request and one-way frames, the
     * response proto for responses. A MessageLite set on this command is returned as it is. Null
     * when there is no body, no table entry, or the body does not parse.
     */
    public Object getMessage() {
        // Only a successful parse is cached, so a body that fails to parse is parsed again on each
        // call.
        if (message != null) {
            return message;
        }
        if (messageLite != null) {
            return messageLite;
        }
        if (body == null) {
            return null;
        }
        // The flag picks the table. One-way and request frames share the request parsers.
        Parser<? extends MessageLite> parser = (isResponseType() ? RESPONSE_PARSERS : REQUEST_PARSERS).get(commandType);
        if (parser == null) {
            return null;
        }
        try {
            message = parser.parseFrom(body);
        } catch (InvalidProtocolBufferException e) {
            log.warn("cannot parse body of command {} opaque {}: {}", commandType, opaque, e.getMessage());
        }
        return message;
    }

    /** The attrs of an admin (2100) response; empty for anything else. */
    public List<CommonHeader.HtpAttr> getAttrsList() {
        Object msg = getMessage();
        // Any other message, or none at all, gives an empty list.
        if (msg instanceof HtpAdmin.HtpAdminCmdResp) {
            return ((HtpAdmin.HtpAdminCmdResp) msg).getAttrsList();
        }
        return Collections.emptyList();
    }

    /** Readies this request to be sent again: it gets a fresh opaque so a late answer to the old one is not taken for it. */
    public void retry() {
        this.opaque = requestId.incrementAndGet();
    }

    public boolean isResponseType() {
        return flag == FLAG_RESPONSE;
    }

    public void markResponseType() {
        this.flag = FLAG_RESPONSE;
    }

    public boolean isOnewayRPC() {
        return flag == FLAG_ONEWAY;
    }

    public void markOnewayRPC() {
        this.flag = FLAG_ONEWAY;
    }

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public int getOpaque() {
        return opaque;
    }

    public void setOpaque(int opaque) {
        this.opaque = opaque;
    }

    public void setVerNo(int verNo) {
        this.verNo = verNo;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
        // Drops the cached parse so that getMessage reflects the new body.
        this.message = null;
    }

    public void setMessageLite(MessageLite messageLite) {
        this.messageLite = messageLite;
        this.message = null;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    @Override
    public String toString() {
        // The body and the parsed message are left out.
        return "RemotingCommand [commandType=" + commandType + ", opaque=" + opaque + ", flag=" + flag
                + ", statusCode=" + statusCode + ", verNo=" + verNo + ", remark=" + remark + ", length=" + length
                + ", topic=" + topic + ", brokerName=" + brokerName + "]";
    }
}
