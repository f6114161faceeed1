/*
 * Starts a TraceLogServer per test, then a StubServer whose msg_trace.enable and
 * msg_trace.client_addr properties point clients at it. Each test sends three messages (sync,
 * async, one-way) and, in most tests, consumes them with an HTPPullConsumer, a TLQPullConsumer and
 * a TLQPushConsumer. Records are read back over HTTP by message id prefix and checked by type,
 * group, success flag and the fields only send records carry. Order matters: startStandIn comes
 * before any send, awaitStored before consuming so the one-way message has arrived, and client
 * shutdowns flush queued traces before query reads them.
 */
package com.pelbevia.client.trace;

import com.alibaba.fastjson.JSONObject;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.consumer.impl.TLQPushConsumer;
import com.pelbevia.client.consumer.listener.ConsumeStatus;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.htp.producer.HTPProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.util.MessageTraceHttpUtil;
import com.pelbevia.stubs.StubServer;
import com.pelbevia.stubs.TraceLogServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Send and consume traces, switched on by the name server's msg_trace.* config, are posted to
 * the trace log service and found there by message id.
 */
class MessageTraceTest {
    /**
     * Used by producer, consumers and the statistics query; every record must carry it as its
     * domain.
     */
    private static final String NAMESPACE = "defaultNameSpace";
    private static final String PRODUCER_GROUP = "traceProducerGroup";

    /**
     * Fresh for each test; server is only set by startStandIn, so stop checks it for null.
     */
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
    void sentAndConsumedMessagesHaveTraceRecordsWhenNameServerTurnsTraceOn() throws Exception {
        startStandIn("1");
        List<String> msgIds = sendThree("traceOnTopic");
        awaitStored("traceOnTopic", 3);
        consumeWithHtp("traceOnTopic", "traceOnHtpGroup", 3);
        consumeWithTlq("traceOnTopic", "traceOnTlqGroup", 3);
        consumeWithPush("traceOnTopic", "traceOnPushGroup", 3);

        for (String msgId : msgIds) {
            List<JSONObject> records = query(msgId);
            TreeSet<String> seen = new TreeSet<>();
            for (JSONObject record : records) {
                assertEquals(msgId, record.getString("msgid"));
                assertEquals("traceOnTopic", record.getString("topic"));
                assertEquals(NAMESPACE, record.getString("domain"));
                // Builds "group:type[:success]", e.g. "traceOnHtpGroup:CONSUME_AFTER:true";
                // CONSUME_BEFORE records carry no success field, so their key has two parts.
                seen.add(record.getString("group") + ":" + record.getString("type")
                        + (record.containsKey("success") ? ":" + record.getBooleanValue("success") : ""));
                if ("SEND".equals(record.getString("type"))) {
                    assertEquals(server.getAddress().replace("tcp://", ""), record.getString("broker"), record.toString());
                    assertTrue(record.getIntValue("requestId") != 0, record.toString());
                    assertTrue(record.getLongValue("time") > 0, record.toString());
                    // No message sets a tag, and the record carries it as an empty string.
                    assertEquals("", record.getString("tag"), record.toString());
                }
            }
            // A set makes the check order-independent: one SEND plus three records for each of
            // three consumers gives 10 keys, and the size check below catches duplicates the set
            // would collapse.
            assertEquals(new TreeSet<>(Arrays.asList(
                    PRODUCER_GROUP + ":SEND:true",
                    "traceOnHtpGroup:CONSUME_BEFORE", "traceOnHtpGroup:CONSUME_AFTER:true", "traceOnHtpGroup:CONSUME_ACK:true",
                    "traceOnTlqGroup:CONSUME_BEFORE", "traceOnTlqGroup:CONSUME_AFTER:true", "traceOnTlqGroup:CONSUME_ACK:true",
                    "traceOnPushGroup:CONSUME_BEFORE", "traceOnPushGroup:CONSUME_AFTER:true", "traceOnPushGroup:CONSUME_ACK:true")),
                    seen, records.toString());
            assertEquals(10, records.size(), records.toString());
        }
    }

    /** Over UDP every send is one-way, async included; each still gets its send record. */
    @Test
    void udpSendsHaveSendRecords() throws Exception {
        startStandIn("1");
        List<String> msgIds = sendThree("traceUdpTopic", ProtocolType.UDP);
        for (String msgId : msgIds) {
            List<JSONObject> records = query(msgId);
            // Nothing consumes here, so the send record is the only one.
            assertEquals(1, records.size(), records.toString());
            assertEquals("SEND", records.get(0).getString("type"), records.toString());
            assertEquals(PRODUCER_GROUP, records.get(0).getString("group"), records.toString());
            assertTrue(records.get(0).getBooleanValue("success"), records.toString());
        }
    }

    /** A second traced consumer of the group, started but not pulling, records nothing of the first one's pulls. */
    @Test
    void eachConsumerRunsOnlyItsOwnTraceHook() throws Exception {
        startStandIn("1");
        List<String> msgIds = sendThree("traceOwnTopic");
        awaitStored("traceOwnTopic", 3);
        // Same group, subscribed and started but never pulling; only the TLQ consumer pulls.
        HTPPullConsumer idle = new HTPPullConsumer(server.getAddress(), "defaultCluster", NAMESPACE, "traceOwnGroup");
        try {
            idle.subscribe("traceOwnTopic");
            idle.start();
            consumeWithTlq("traceOwnTopic", "traceOwnGroup", 3);
        } finally {
            idle.shutdown();
        }
        for (String msgId : msgIds) {
            List<JSONObject> records = query(msgId);
            // 4 is the SEND plus the three consume records of the TLQ consumer; any record from
            // the idle consumer's hook would raise it.
            assertEquals(4, records.size(), records.toString());
        }
    }

    @Test
    void nothingIsPostedWhenTraceIsOff() throws Exception {
        startStandIn("0");
        sendThree("traceOffTopic");
        awaitStored("traceOffTopic", 3);
        consumeWithHtp("traceOffTopic", "traceOffHtpGroup", 3);
        consumeWithTlq("traceOffTopic", "traceOffTlqGroup", 3);
        consumeWithPush("traceOffTopic", "traceOffPushGroup", 3);
        // With an empty prefix the query reads msgid:*, matching records of any message; none may
        // exist.
        assertTrue(query("").isEmpty());
    }

    private void startStandIn(String enable) throws Exception {
        Properties props = new Properties();
        // Tests pass "1" to switch tracing on and "0" to switch it off.
        props.setProperty("msg_trace.enable", enable);
        props.setProperty("msg_trace.client_addr", "127.0.0.1:" + traceLog.getPort());
        // Lets sends reach topics that were never created beforehand.
        props.setProperty("stub.auto_create_topic", "true");
        server = new StubServer(props).start(0);
    }

    /**
     * Sends one message synchronously, one asynchronously and one one-way; returns their message ids
     * (of the send results; one-way has none, so the id the producer gave the message).
     */
    private List<String> sendThree(String topic) throws Exception {
        return sendThree(topic, ProtocolType.TCP);
    }

    private List<String> sendThree(String topic, ProtocolType protocolType) throws Exception {
        HTPProducer producer = new HTPProducer(server.getAddress(), NAMESPACE);
        // Set explicitly so SEND records can be matched against PRODUCER_GROUP.
        producer.setProducerGroup(PRODUCER_GROUP);
        producer.setProtocolType(protocolType);
        try {
            producer.start();
            List<String> msgIds = new ArrayList<>();
            msgIds.add(producer.send(message(topic, "sync")).getMsgId());

            // The future bridges the callback; get with a 10 s timeout fails the test instead of
            // hanging on a lost callback.
            CompletableFuture<SendResult> async = new CompletableFuture<>();
            producer.send(message(topic, "async"), new SendCallback() {
                @Override
                public void onSuccess(SendResult sendResult) {
                    async.complete(sendResult);
                }

                @Override
                public void onException(Throwable e) {
                    async.completeExceptionally(e);
                }
            });
            msgIds.add(async.get(10, TimeUnit.SECONDS).getMsgId());

            Message oneway = message(topic, "oneway");
            // One-way returns nothing, so the id is read from the message itself after the send.
            producer.sendOneway(oneway);
            msgIds.add(oneway.getMsgId());
            for (String msgId : msgIds) {
                assertNotNull(msgId);
            }
            return msgIds;
        } finally {
            producer.shutdown();
        }
    }

    private static Message message(String topic, String body) {
        return new Message(topic, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The one-way send has no answer: wait until the stand-in stored every message. */
    private void awaitStored(String topic, long expected) throws Exception {
        TLQClientAPIImpl admin = new TLQClientAPIImpl(new NettyClientConfig(), new ClientConfig());
        admin.start();
        try {
            long deadline = System.currentTimeMillis() + 5000;
            long count;
            do {
                AdminResult result = admin.statisticsMessage(server.getAddress(), NAMESPACE,
                        Collections.singletonList(topic), 3000, 1);
                assertTrue(result.isSuccess(), result.toString());
                // get(0) is the only topic asked for.
                count = ((MsgStatisticInfo) result.getData()).getMsgTopicInfos().get(0).getMsgNum();
                // Sleeps only while the count is off, polling every 50 ms for up to 5 s; the
                // assert after the loop fails with the last count.
                if (count != expected) {
                    Thread.sleep(50);
                }
            } while (count != expected && System.currentTimeMillis() < deadline);
            assertEquals(expected, count);
        } finally {
            admin.shutdown();
        }
    }

    /** Synchronous pull, then client acknowledge. */
    private void consumeWithHtp(String topic, String group, int expected) throws Exception {
        HTPPullConsumer consumer = new HTPPullConsumer(server.getAddress(), "defaultCluster", NAMESPACE, group);
        try {
            // Set before start, so acknowledge below is what produces the CONSUME_ACK records.
            consumer.setClientAcknowledge();
            consumer.subscribe(topic);
            consumer.start();
            // Up to 10 messages with a 3000 ms timeout; the topic holds exactly expected messages,
            // so one pull must return all.
            PullResult result = consumer.pull(10, 3000);
            assertEquals(expected, result.getMsgFoundList().size());
            consumer.acknowledge(result);
        } finally {
            consumer.shutdown();
        }
    }

    /** Synchronous pull without auto commit, then acknowledge of the messages. */
    private void consumeWithTlq(String topic, String group, int expected) throws Exception {
        TLQPullConsumer consumer = new TLQPullConsumer(group);
        try {
            consumer.setNamesrvAddr(server.getAddress());
            // With auto commit off, the acknowledge calls below are what yield the CONSUME_ACK
            // records.
            consumer.setAutoCommit(false);
            consumer.subscribe(topic);
            consumer.start();
            // Pulls from offset 0, the start of the queue, up to 10 messages.
            PullResult result = consumer.pullMessage(PullType.PullOffset, 0, 10);
            assertEquals(expected, result.getMsgFoundList().size());
            for (MessageExt message : result.getMsgFoundList()) {
                consumer.acknowledge(message);
            }
        } finally {
            consumer.shutdown();
        }
    }

    /** Push consumer in client acknowledge mode: the listener consumes, then each message is acknowledged. */
    private void consumeWithPush(String topic, String group, int expected) throws Exception {
        // The listener runs on consumer threads; a concurrent map keyed by message id with
        // putIfAbsent counts a redelivered message once.
        Map<String, MessageExt> received = new ConcurrentHashMap<>();
        TLQPushConsumer consumer = new TLQPushConsumer(group);
        try {
            consumer.setNamesrvAddr(server.getAddress());
            consumer.setClientAcknowledge();
            consumer.subscribe(topic);
            consumer.registerMessageListener(msgs -> {
                for (MessageExt message : msgs) {
                    received.putIfAbsent(message.getMsgId(), message);
                }
                return ConsumeStatus.CONSUME_SUCCESS;
            });
            consumer.start();
            long deadline = System.currentTimeMillis() + 8000;
            // Polls every 20 ms for up to 8 s until all expected messages arrived.
            while (received.size() < expected && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(expected, received.size());
            // Acknowledges on the test thread only after every expected message arrived.
            for (MessageExt message : received.values()) {
                consumer.acknowledge(message);
            }
        } finally {
            consumer.shutdown();
        }
    }

    /** The shutdown of the clients sends what is queued, so the records are there already. */
    @SuppressWarnings("unchecked")
    private List<JSONObject> query(String msgIdPrefix) throws Exception {
        // Form-encoded query "msgid:<prefix>*" with limit 100, well above the 10 records one
        // message gets here.
        AdminResult result = MessageTraceHttpUtil.sendPost("http://127.0.0.1:" + traceLog.getPort() + TraceLogServer.QUERY_PATH,
                "query=msgid:" + msgIdPrefix + "*&limit=100");
        assertTrue(result.isSuccess(), result.getMsg());
        // Copies the result data into a new list typed as JSON objects.
        return new ArrayList<>((List<JSONObject>) result.getData());
    }
}
