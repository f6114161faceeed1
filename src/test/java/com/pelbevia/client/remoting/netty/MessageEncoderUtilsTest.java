/*
 * Builds client requests (a pull request and a heartbeat), encodes each with
 * MessageEncoderUtils.MessageEncoderToRemotingCommand, and parses the body with the generated
 * protobuf ClientBroker parsers to check where each field lands. Strings come back NUL-terminated,
 * so expected values end in "\0". The heartbeat test maps every RebalanceStrategy, plus
 * broadcasting, to the policy it is encoded as. A third test checks ResponseCode remarks and that
 * each ResponseCode named like a CommonHeader.StatusCode has the same number.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.PullMessageReq;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.RebalanceStrategy;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.remoting.common.ConsumerData;
import com.pelbevia.client.remoting.common.HeartbeatData;
import com.pelbevia.client.remoting.common.Resource;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Requests as the client encodes them, read back with the protocol parsers.
 */
class MessageEncoderUtilsTest {

    /**
     * Decodes a protobuf ByteString as UTF-8; the trailing NUL the encoder writes stays in the
     * result.
     */
    private static String str(com.google.protobuf.ByteString b) {
        return b.toStringUtf8();
    }

    @Test
    void pullRequestEncodesIntoCbConsumerPullMsgReq() throws Exception {
        PullMessageRequest req = new PullMessageRequest();
        req.setClientId("10.0.0.1@cid");
        req.setTopic("topicP");
        req.setDomain("nsP");
        req.setGroupName("grpP");
        req.setBrokerName("broker-1");
        req.setPullNum(16);
        req.setSuspendTimeout(30);
        req.setAutoCommit(true);
        req.setOffset(new MessageOffset(7, 42));
        // The 2034 given here is checked below as the encoded command type, so bulidMessage
        // carries it through to the RemotingCommand. Credentials are set on the built message, not
        // on the request.
        PullMessageReq msg = MessageUtils.bulidMessage(req, 2034);
        msg.setUsername("user1");
        msg.setPassword("pw1");

        RemotingCommand cmd = MessageEncoderUtils.MessageEncoderToRemotingCommand(msg);
        assertEquals(2034, cmd.getCommandType());
        // The length field counts just the serialized protobuf body, which is exactly what
        // parseFrom reads back.
        assertEquals(cmd.getBody().length, cmd.getLength());
        ClientBroker.CbConsumerPullMsgReq pull = ClientBroker.CbConsumerPullMsgReq.parseFrom(cmd.getBody());
        assertEquals("topicP\0", str(pull.getTopic().getTopic()));
        assertEquals("nsP\0", str(pull.getTopic().getDomain()));
        assertEquals("grpP\0", str(pull.getGroup().getGroupName()));
        assertEquals("10.0.0.1@cid\0", str(pull.getGroup().getClientId()));
        assertEquals(16, pull.getPullNum());
        assertEquals(30, pull.getTimeout());
        assertTrue(pull.getAutoAck());
        // MessageOffset(7, 42) puts its first argument in consumequeueOffset and its second in
        // raftEntryIndex.
        assertEquals(7, pull.getOffset().getConsumequeueOffset());
        assertEquals(42, pull.getOffset().getRaftEntryIndex());
        // Credentials travel as key/value attributes of the common header; a map makes the check
        // independent of attribute order. Keys are NUL-terminated like the values.
        Map<String, String> attrs = new HashMap<>();
        for (CommonHeader.KeyValueAttr a : pull.getCommonHeader().getAttrsList()) {
            attrs.put(str(a.getKey()), str(a.getValue()));
        }
        assertEquals("user1\0", attrs.get("ACCESS_KEY\0"));
        assertEquals("pw1\0", attrs.get("ACCESS_SEC\0"));
    }

    @Test
    void heartbeatCarriesRebalancePolicyOfEachStrategy() throws Exception {
        // Keyed by group name, and each clustering consumer is named after its strategy, so the
        // key shows which strategy gave which policy, e.g. SHARE_HASH to
        // REBALANCE_SHARE_CONSISTENT_HASH. Comparing whole maps also fails if RebalanceStrategy
        // gains a value missing here.
        Map<String, ClientBroker.REBALANCE_POLICY> expected = new HashMap<>();
        expected.put("SHARE_ALL", ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_ALL);
        expected.put("SHARE_HASH", ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_CONSISTENT_HASH);
        expected.put("EXCLUSIVE_HASH", ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_CONSISTENT_HASH);
        expected.put("SHARE_AVERAGELY", ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_AVERAGELY);
        expected.put("SHARE_CIRCLE", ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_AVERAGELY_BY_CIRCLE);
        expected.put("EXCLUSIVE_AVERAGELY", ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_AVERAGELY);
        expected.put("EXCLUSIVE_CIRCLE", ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_AVERAGELY_BY_CIRCLE);
        // broadcasting overrides the strategy
        expected.put("BROADCAST", ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_AVERAGELY);

        HeartbeatData hb = new HeartbeatData();
        hb.setCommandType(2000);
        hb.setClientId("10.0.0.1@cid");
        // One clustering consumer per strategy value, then a broadcasting one that uses SHARE_ALL,
        // to show the model wins over the strategy.
        for (RebalanceStrategy s : RebalanceStrategy.values()) {
            hb.getConsumerDataSet().add(consumer(s.name(), ConsumeModel.CLUSTERING, s));
        }
        hb.getConsumerDataSet().add(consumer("BROADCAST", ConsumeModel.BROADCASTING, RebalanceStrategy.SHARE_ALL));

        RemotingCommand cmd = MessageEncoderUtils.MessageEncoderToRemotingCommand(hb);
        ClientBroker.CbHeartbeatRequest req = ClientBroker.CbHeartbeatRequest.parseFrom(cmd.getBody());
        Map<String, ClientBroker.REBALANCE_POLICY> actual = new HashMap<>();
        for (ClientBroker.ConsumerData c : req.getConsumerListList()) {
            String group = str(c.getGroup());
            // Drops the trailing NUL so the key matches the expected map, e.g. "SHARE_ALL\0"
            // becomes "SHARE_ALL".
            actual.put(group.substring(0, group.length() - 1), c.getRebalancePolicy());
            // each consumer entry lists only its own group's topic
            assertEquals(1, c.getTopicCount(), group);
            // The helper uses the group name as its only topic, so the topic equals the group, NUL
            // included.
            assertEquals(group, str(c.getTopic(0).getTopic()));
        }
        assertEquals(expected, actual);
    }

    /**
     * The consumer's single Resource has namespace "ns" and a topic equal to the group name, which
     * the heartbeat test relies on.
     */
    private static ConsumerData consumer(String group, ConsumeModel model, RebalanceStrategy strategy) {
        ConsumerData data = new ConsumerData();
        data.setGroupName(group);
        data.setPullType(PullType.PullContinue);
        data.setMessageModel(model);
        data.setAllocateMessageQueueStrategy(ConsumerCommon.getAllocateStrategy(strategy));
        data.setResource(Collections.singletonList(new Resource("ns", group)));
        return data;
    }

    @Test
    void statusCodeRemarksPerServerType() {
        // The remark depends on the server type, shown by one code looked up as NAMESVR and
        // another as BROKER.
        assertEquals("namesvr: topic not exist", ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, 1004));
        assertEquals("broker: topic not exist", ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, 2003));
        // the codes shared with the protocol enum carry the protocol's numbers
        for (CommonHeader.StatusCode code : CommonHeader.StatusCode.values()) {
            // UNRECOGNIZED is the protobuf sentinel whose getNumber throws. ResponseCode.valueOf
            // throws on an unknown name, so this also requires every StatusCode name to exist in
            // ResponseCode.
            if (code != CommonHeader.StatusCode.UNRECOGNIZED) {
                assertEquals(code.getNumber(), ResponseCode.valueOf(code.name()).getStateCode(), code.name());
            }
        }
    }
}
