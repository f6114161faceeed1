/*
 * Drives HTPProducer through its send paths against the server at addr: synchronous, callback,
 * one-way, delayed, batched, auto-batched, UDP, a topic that was never created, and retries with
 * fault avoidance. The effect of each send is checked by reading it back, either through the admin
 * client's per-topic message count or through a pull. One static admin client is started before
 * all tests and shut down after them; it creates every topic and answers every count. Each
 * producer is recorded in the producers list so the teardown after each test shuts it down. Counts
 * that settle only after the send returns are polled through awaitCount.
 */
package com.pelbevia.client.htp.producer;

import com.pelbevia.client.StandInTestBase;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.producer.selector.PollingSelectMessageQueue;
import com.pelbevia.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.tools.admin.common.AdminResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Every way HTPProducer sends, against the stand-in: what is stored is read back through message
 * counts or a pull.
 */
class HTPProducerTest extends StandInTestBase {

    /**
     * Every createTopic and statisticsMessage call uses this namespace, so topics are created and
     * counted in the same place.
     */
    private static final String NS = "defaultNameSpace";
    private static TLQClientAPIImpl admin;
    /**
     * Both producer() and sendToMissingTopicFails add to this list, which is what lets
     * stopProducers shut down every producer a test made.
     */
    private final List<HTPProducer> producers = new ArrayList<>();

    @BeforeAll
    static void startAdmin() {
        admin = new TLQClientAPIImpl(new NettyClientConfig(), new ClientConfig());
        admin.start();
    }

    @AfterAll
    static void stopAdmin() {
        admin.shutdown();
    }

    @AfterEach
    void stopProducers() {
        // This runs after every test, including failed ones, so a failed assertion does not leave
        // a producer running.
        for (HTPProducer producer : producers) {
            producer.shutdown();
        }
    }

    /**
     * The topic is created first, and the test fails at once if that does not succeed. The
     * producer comes back unstarted, so the caller can set batch, protocol, retry or auto-batch
     * options before start(). The group name is built from the topic, so each test uses its own
     * group.
     */
    private HTPProducer producer(String topic) throws Exception {
        assertTrue(admin.createTopic(addr, topic, NS, 3000).isSuccess());
        HTPProducer producer = new HTPProducer(addr);
        producer.setProducerGroup("g_" + topic);
        producers.add(producer);
        return producer;
    }

    private static Message msg(String topic, String body) {
        return new Message(topic, body.getBytes(StandardCharsets.UTF_8));
    }

    private static long count(String topic) throws Exception {
        // Only one topic is asked for, so the message number is read from entry 0 of the result's
        // topic list. A failed admin call fails the test and prints the whole result.
        AdminResult result = admin.statisticsMessage(addr, NS, Collections.singletonList(topic), 3000, 1);
        assertTrue(result.isSuccess(), result.toString());
        return ((MsgStatisticInfo) result.getData()).getMsgTopicInfos().get(0).getMsgNum();
    }

    private static void awaitCount(String topic, long expected) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for up to 5 s. The assertion after the loop reads the count once more,
        // so a timeout reports the actual value; for example, after two one-way sends it waits
        // until the count reaches 2.
        while (count(topic) != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(expected, count(topic));
    }

    @Test
    void syncSendIsStoredAndPulledBack() throws Exception {
        HTPProducer producer = producer("tSync");
        producer.start();
        SendResult result = producer.send(msg("tSync", "hello"));
        assertEquals(SendStatus.SEND_OK, result.getSendStatus());
        // The send result must carry both ids; msgId is compared with the pulled message below.
        assertNotNull(result.getMsgId());
        assertNotNull(result.getOffsetMsgId());

        HTPPullConsumer consumer = new HTPPullConsumer(addr);
        consumer.setConsumerGroup("c_tSync");
        try {
            consumer.subscribe("tSync");
            consumer.start();
            // The topic holds only this one message, so the pull must return exactly one, with the
            // same body and with the msgId the send reported.
            PullResult pulled = consumer.pull(10, 3000);
            assertEquals(1, pulled.getMsgFoundList().size());
            assertEquals("hello", new String(pulled.getMsgFoundList().get(0).getBody(), StandardCharsets.UTF_8));
            assertEquals(result.getMsgId(), pulled.getMsgFoundList().get(0).getMsgId());
        } finally {
            // The consumer is not in the producers list, so it is shut down here.
            consumer.shutdown();
        }
    }

    @Test
    void asyncSendCallsBackOnceStored() throws Exception {
        HTPProducer producer = producer("tAsync");
        producer.start();
        // A copy-on-write list is used because the callback adds to it from another thread.
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        Message message = msg("tAsync", "a");
        // The latch of 1 is released by either onSuccess or onException. A failed send leaves a
        // Throwable in outcomes, and the cast on the next lines then fails.
        producer.send(message, new Callback(outcomes, done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        SendResult result = (SendResult) outcomes.get(0);
        assertEquals(SendStatus.SEND_OK, result.getSendStatus());
        // The send filled in the message's own msgId, and the callback's result must report that
        // same id.
        assertEquals(message.getMsgId(), result.getMsgId());
        assertEquals(1, count("tAsync"));
    }

    @Test
    void onewaySendIsStored() throws Exception {
        HTPProducer producer = producer("tOneway");
        producer.start();
        // sendOneway returns nothing, so the stored count is the only evidence, and it has to be
        // polled because no reply is awaited.
        producer.sendOneway(msg("tOneway", "o1"));
        producer.sendOneway(msg("tOneway", "o2"));
        awaitCount("tOneway", 2);
    }

    @Test
    void delayedSendIsStoredWhenDue() throws Exception {
        HTPProducer producer = producer("tDelay");
        producer.start();
        Message message = msg("tDelay", "later");
        // The message is accepted at once (SEND_OK) but must not be counted yet; awaitCount then
        // allows up to 5 s for it to become visible.
        message.setDelayTime(1);
        assertEquals(SendStatus.SEND_OK, producer.send(message).getSendStatus());
        assertEquals(0, count("tDelay"), "a delayed message is not visible before its time");
        awaitCount("tDelay", 1);
    }

    @Test
    void batchSendCompletesEveryMessage() throws Exception {
        HTPProducer producer = producer("tBatch");
        // With at most 2 messages per batch, the 5-message list does not fit in one batch. The
        // results must still come back one per message, in input order, each carrying its
        // message's msgId.
        producer.setBatchMaxMessages(2);
        producer.start();
        List<Message> batch = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            batch.add(msg("tBatch", "b" + i));
        }
        List<SendResult> results = producer.send(batch);
        assertEquals(5, results.size());
        Set<String> offsetIds = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            assertEquals(SendStatus.SEND_OK, results.get(i).getSendStatus());
            assertEquals(batch.get(i).getMsgId(), results.get(i).getMsgId());
            offsetIds.add(results.get(i).getOffsetMsgId());
        }
        // Five distinct offsetMsgIds show that each message was stored on its own.
        assertEquals(5, offsetIds.size());
        assertEquals(5, count("tBatch"));

        // async batch: one callback per message
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        // The first three messages of the batch are sent again, so the count grows from 5 to 5 + 3
        // = 8.
        producer.send(batch.subList(0, 3), new Callback(outcomes, done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        for (Object outcome : outcomes) {
            assertEquals(SendStatus.SEND_OK, ((SendResult) outcome).getSendStatus());
        }
        assertEquals(8, count("tBatch"));

        // auto batch: single async sends are collected and flushed by the timer
        HTPProducer auto = producer("tAutoBatch");
        // Auto-batching is switched on before start(), and the single sends below then go through
        // the timer-flushed path.
        auto.setAutoBatch(true);
        auto.start();
        CountDownLatch autoDone = new CountDownLatch(2);
        List<Object> autoOutcomes = new CopyOnWriteArrayList<>();
        auto.send(msg("tAutoBatch", "x"), new Callback(autoOutcomes, autoDone));
        auto.send(msg("tAutoBatch", "y"), new Callback(autoOutcomes, autoDone));
        assertTrue(autoDone.await(5, TimeUnit.SECONDS));
        // Only the first outcome is type-checked; the whole list is printed if it is an exception.
        assertTrue(autoOutcomes.get(0) instanceof SendResult, String.valueOf(autoOutcomes));
        assertEquals(2, count("tAutoBatch"));
    }

    @Test
    void udpSendsAreStored() throws Exception {
        HTPProducer producer = producer("tUdp");
        // The protocol is switched before start(). Both a one-way send and a synchronous single
        // send must still be stored over UDP.
        producer.setProtocolType(ProtocolType.UDP);
        producer.start();
        producer.sendOneway(msg("tUdp", "u1"));
        assertEquals(SendStatus.SEND_OK, producer.send(msg("tUdp", "u2")).getSendStatus());
        awaitCount("tUdp", 2);
        // A list send over UDP must throw HTPException, not succeed.
        assertThrows(HTPException.class, () -> producer.send(Collections.singletonList(msg("tUdp", "u3"))),
                "batches are not sent over UDP");
    }

    @Test
    void sendToMissingTopicFails() throws Exception {
        // This producer is built directly rather than through producer(), so tMissing is never
        // created. It is still added to producers, so the teardown shuts it down.
        HTPProducer producer = new HTPProducer(addr);
        producer.setProducerGroup("g_missing");
        producers.add(producer);
        producer.start();
        HTPException e = assertThrows(HTPException.class, () -> producer.send(msg("tMissing", "m")));
        // The cause must be a TLQClientException carrying this response code. The producer's
        // message must name the topic, and it is printed if the code does not match.
        assertEquals(11012, ((TLQClientException) e.getCause()).getResponseCode(), e.getMessage());
        assertTrue(e.getMessage().contains("No route info of this topic [tMissing]"), e.getMessage());
    }

    /**
     * A route with a dead broker next to the live one: sends fail on the dead one (a one-attempt
     * send fails, an async one reports it), and with retries plus fault avoidance every send ends
     * on the live broker and the dead one is isolated.
     */
    @Test
    void retriesAndFaultAvoidanceReachTheLiveBroker() throws Exception {
        HTPProducer producer = producer("tRetry");
        // With zero retries a send makes exactly one attempt, which is what the "after 1 attempt"
        // message below checks.
        producer.setRetryTimesWhenSendFailed(0);
        producer.start();
        int deadPort;
        // Binding to port 0 takes a free port. try-with-resources closes the socket right away, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // The port is copied into a final local so the selector lambda can capture it.
        final int port = deadPort;
        final TopicPublishInfo both = new TopicPublishInfo();
        final TopicBrokerInfo[] dead = new TopicBrokerInfo[1];
        // On its first call, the selector builds a broker with the live broker's IP but the closed
        // port, and puts it into both, ahead of the live broker. It returns that dead broker every
        // time, so the synchronous send and the callback send that follow both fail.
        producer.setSelectMessageQueue((tp, fs, last, id) -> {
            // A one-element array serves as a holder, because the lambda cannot assign to a
            // captured local.
            if (dead[0] == null) {
                TopicBrokerInfo live = tp.getTopicBrokerInfos().get(0);
                dead[0] = new TopicBrokerInfo();
                dead[0].setBrokerName("deadBroker");
                dead[0].setIp(live.getIp());
                dead[0].setPort(port);
                dead[0].setState(1);
                both.getTopicBrokerInfos().add(dead[0]);
                both.getTopicBrokerInfos().add(live);
            }
            return dead[0];
        });
        HTPException e = assertThrows(HTPException.class, () -> producer.send(msg("tRetry", "r")));
        assertTrue(e.getMessage().contains("after 1 attempt"), e.getMessage());
        List<Object> outcomes = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        producer.send(msg("tRetry", "r"), new Callback(outcomes, done));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The failed callback send must reach onException, not onSuccess.
        assertTrue(outcomes.get(0) instanceof Throwable);

        // With one retry and fault avoidance on, the polling selector over both can move a failed
        // attempt on the dead broker to the live one. Each of the four sends must end SEND_OK.
        producer.setRetryTimesWhenSendFailed(1);
        producer.setSendLatencyFaultEnable(true);
        producer.setSelectMessageQueue((tp, fs, last, id) ->
                new PollingSelectMessageQueue().selectOneMessageQueue(both, fs, last, id));
        for (int i = 0; i < 4; i++) {
            assertEquals(SendStatus.SEND_OK, producer.send(msg("tRetry", "ok" + i)).getSendStatus());
        }
        // The htpProducerImpl field is read directly to check that the dead broker's unique id is
        // now marked unavailable.
        assertFalse(producer.htpProducerImpl.getFaultStrategy().isAvailable(dead[0].getBrokerUniqueId()));
        // Only the four successful sends are counted; the two failed sends stored nothing.
        assertEquals(4, count("tRetry"));
    }

    /**
     * Records the SendResult or the Throwable in the shared list and counts the latch down once
     * per callback. Tests size the latch to the number of callbacks they expect.
     */
    private static class Callback implements SendCallback {
        private final List<Object> outcomes;
        private final CountDownLatch done;

        Callback(List<Object> outcomes, CountDownLatch done) {
            this.outcomes = outcomes;
            this.done = done;
        }

        @Override
        public void onSuccess(SendResult sendResult) {
            outcomes.add(sendResult);
            done.countDown();
        }

        @Override
        public void onException(Throwable e) {
            outcomes.add(e);
            done.countDown();
        }
    }
}
