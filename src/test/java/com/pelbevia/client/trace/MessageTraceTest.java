package com.pelbevia.client.trace;

import com.alibaba.fastjson.JSONObject;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.htp.producer.HTPProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.util.MessageTraceHttpUtil;
import com.pelbevia.stubs.StubServer;
import com.pelbevia.stubs.TraceLogServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * L10: consume traces, switched on by the name server's msg_trace.* config, are posted to the trace log
 * service and found there by message id.
 */
class MessageTraceTest {
    private static final String NAMESPACE = "defaultNameSpace";

    private TraceLogServer traceLog;
    private StubServer server;

    @BeforeEach
    void startTraceLog() throws Exception {
        traceLog = new TraceLogServer().start(0);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.shutdown();
        }
        traceLog.stop();
    }

    @Test
    void consumedMessageHasTraceRecordsWhenNameServerTurnsTraceOn() throws Exception {
        startStandIn("1");
        String msgId = sendOne("traceOnTopic");
        consumeWithHtp("traceOnTopic", "traceOnHtpGroup");
        consumeWithTlq("traceOnTopic", "traceOnTlqGroup");

        List<JSONObject> records = query(msgId);
        TreeSet<String> seen = new TreeSet<>();
        for (JSONObject record : records) {
            assertEquals(msgId, record.getString("msgid"));
            assertEquals("traceOnTopic", record.getString("topic"));
            seen.add(record.getString("group") + ":" + record.getString("type")
                    + (record.containsKey("success") ? ":" + record.getBooleanValue("success") : ""));
        }
        assertEquals(new TreeSet<>(java.util.Arrays.asList(
                "traceOnHtpGroup:CONSUME_BEFORE", "traceOnHtpGroup:CONSUME_AFTER:true", "traceOnHtpGroup:CONSUME_ACK:true",
                "traceOnTlqGroup:CONSUME_BEFORE", "traceOnTlqGroup:CONSUME_AFTER:true", "traceOnTlqGroup:CONSUME_ACK:true")),
                seen, records.toString());
        assertEquals(6, records.size(), records.toString());
    }

    @Test
    void nothingIsPostedWhenTraceIsOff() throws Exception {
        startStandIn("0");
        sendOne("traceOffTopic");
        consumeWithHtp("traceOffTopic", "traceOffHtpGroup");
        consumeWithTlq("traceOffTopic", "traceOffTlqGroup");
        assertTrue(query("").isEmpty());
    }

    private void startStandIn(String enable) throws Exception {
        Properties props = new Properties();
        props.setProperty("msg_trace.enable", enable);
        props.setProperty("msg_trace.client_addr", "127.0.0.1:" + traceLog.getPort());
        props.setProperty("stub.auto_create_topic", "true");
        server = new StubServer(props).start(0);
    }

    private String sendOne(String topic) throws Exception {
        HTPProducer producer = new HTPProducer(server.getAddress(), NAMESPACE);
        try {
            producer.start();
            return producer.send(new Message(topic, "traced".getBytes(StandardCharsets.UTF_8))).getMsgId();
        } finally {
            producer.shutdown();
        }
    }

    /** Synchronous pull, then client acknowledge. */
    private void consumeWithHtp(String topic, String group) throws Exception {
        HTPPullConsumer consumer = new HTPPullConsumer(server.getAddress(), "defaultCluster", NAMESPACE, group);
        try {
            consumer.setClientAcknowledge();
            consumer.subscribe(topic);
            consumer.start();
            PullResult result = consumer.pull(10, 3000);
            assertEquals(1, result.getMsgFoundList().size());
            consumer.acknowledge(result);
        } finally {
            consumer.shutdown();
        }
    }

    /** Synchronous pull without auto commit, then acknowledge of the message. */
    private void consumeWithTlq(String topic, String group) throws Exception {
        TLQPullConsumer consumer = new TLQPullConsumer(group);
        try {
            consumer.setNamesrvAddr(server.getAddress());
            consumer.setAutoCommit(false);
            consumer.subscribe(topic);
            consumer.start();
            PullResult result = consumer.pullMessage(PullType.PullOffset, 0, 10);
            assertEquals(1, result.getMsgFoundList().size());
            for (MessageExt message : result.getMsgFoundList()) {
                consumer.acknowledge(message);
            }
        } finally {
            consumer.shutdown();
        }
    }

    /** The shutdown of the consumers sends what is queued, so the records are there already. */
    @SuppressWarnings("unchecked")
    private List<JSONObject> query(String msgIdPrefix) throws Exception {
        AdminResult result = MessageTraceHttpUtil.sendPost("http://127.0.0.1:" + traceLog.getPort() + TraceLogServer.QUERY_PATH,
                "query=msgid:" + msgIdPrefix + "*&limit=100");
        assertTrue(result.isSuccess(), result.getMsg());
        return new ArrayList<>((List<JSONObject>) result.getData());
    }
}
