/*
 * Runs TLQLightPullConsumer and TLQPullConsumer against the server at addr: each PullType,
 * committing by explicit ack or by auto-commit, group progress queries, SQL filtering, the
 * topic-broker listener, and rejection of bad state or arguments. A shared static TLQClientAPIImpl
 * creates topics and reads each group's committed offset. Topics are filled by short-lived
 * HTPProducers, so bodies are "m" plus the index, or "a" plus the attribute value. Committed
 * offsets are polled through assertOffset, and each started consumer is shut down in a finally
 * block.
 */
package com.pelbevia.client.light.consumer;

import com.pelbevia.client.StandInTestBase;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.QueryGroupProgressResult;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.impl.TLQPullConsumer;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.htp.producer.HTPProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * TLQLightPullConsumer / TLQPullConsumer against the stand-in: pull types, ack paths, progress, rules.
 */
@SuppressWarnings("deprecation")
class TLQLightPullConsumerTest extends StandInTestBase {
    private static final String NS = "defaultNameSpace";
    private static TLQClientAPIImpl api;

    @BeforeAll
    static void startApi() {
        api = new TLQClientAPIImpl(new NettyClientConfig(), new ClientConfig());
        api.start();
    }

    @AfterAll
    static void stopApi() {
        api.shutdown();
    }

    /**
     * Creates the topic, failing if creation fails, and fills it with m0 through m(count−1).
     */
    private static void topicWith(String topic, int count) throws Exception {
        assertTrue(api.createTopic(addr, topic, NS, 3000).isSuccess());
        send(topic, 0, count);
    }

    /**
     * from is inclusive and to is exclusive, so send(topic, 4, 5) adds only m4. A new producer is
     * started and shut down on every call.
     */
    private static void send(String topic, int from, int to) throws Exception {
        HTPProducer producer = new HTPProducer(addr);
        producer.start();
        try {
            for (int i = from; i < to; i++) {
                producer.send(new Message(topic, ("m" + i).getBytes(StandardCharsets.UTF_8)));
            }
        } finally {
            producer.shutdown();
        }
    }

    /** One message per value, body "a" + value, with the user property a = value. */
    private static void sendWithA(String topic, int... values) throws Exception {
        HTPProducer producer = new HTPProducer(addr);
        producer.start();
        try {
            for (int a : values) {
                Message message = new Message(topic, ("a" + a).getBytes(StandardCharsets.UTF_8));
                message.putAttr("a", a);
                producer.send(message);
            }
        } finally {
            producer.shutdown();
        }
    }

    /**
     * Reads the group's committed offset through the admin API; the tests below treat −1 as
     * nothing committed yet.
     */
    private static long groupOffset(String topic, String group) throws Exception {
        return api.getConsumerProgress(addr, NS, topic, group, 3000).getConsumerOffset();
    }

    /**
     * Polls every 20 ms for up to 5 s and asserts on the last value read. When the value already
     * matches, it returns at once.
     */
    private static void assertOffset(long expected, String topic, String group) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        long actual;
        while ((actual = groupOffset(topic, group)) != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, actual);
    }

    /**
     * The consumer is subscribed but not started, so the caller can change options such as
     * autoCommit or the protocol first.
     */
    private static TLQLightPullConsumer light(String topic, String group) throws Exception {
        TLQLightPullConsumer consumer = new TLQLightPullConsumer(group);
        consumer.setNamesrvAddr(addr);
        consumer.subscribe(topic);
        return consumer;
    }

    private static List<String> bodies(PullResult result) {
        List<String> list = new ArrayList<>();
        for (MessageExt m : result.getMsgFoundList()) {
            list.add(new String(m.getBody(), StandardCharsets.UTF_8));
        }
        return list;
    }

    /**
     * Routes both outcomes into the queue, so await sees a failure as a Throwable and fails on it.
     */
    private static PullCallback into(BlockingQueue<Object> queue) {
        return new PullCallback() {
            @Override
            public void onSuccess(PullResult pullResult) {
                queue.add(pullResult);
            }

            @Override
            public void onException(Throwable e) {
                queue.add(e);
            }
        };
    }

    private static PullResult await(BlockingQueue<Object> queue) throws InterruptedException {
        // poll returns null after 5 s, and instanceof fails on null, so a timeout fails the test
        // with the text "null".
        Object r = queue.poll(5, TimeUnit.SECONDS);
        assertTrue(r instanceof PullResult, String.valueOf(r));
        return (PullResult) r;
    }

    @Test
    void eachPullTypeReturnsTheRightMessages() throws Exception {
        topicWith("lightTypes", 4);
        TLQLightPullConsumer consumer = light("lightTypes", "lightTypesG");
        TLQLightPullConsumer fromEnd = light("lightTypes", "lightTypesEndG");
        consumer.start();
        fromEnd.start();
        try {
            // The first continue pull returns m0 and m1 and commits them, so the group's offset
            // becomes 1, the position of m1.
            assertEquals(Arrays.asList("m0", "m1"), bodies(consumer.pullMessage(PullType.PullContinue, 99, 2)));
            assertOffset(1L, "lightTypes", "lightTypesG");
            // Of the four messages, PullLatest returns only the last one, m3.
            assertEquals(Collections.singletonList("m3"), bodies(consumer.pullMessage(PullType.PullLatest, 0, 10)));
            // PullOffset starts at offset 1 and returns two messages, m1 and m2.
            assertEquals(Arrays.asList("m1", "m2"), bodies(consumer.pullMessage(PullType.PullOffset, 1, 2, 3000)));

            // A separate group pulling from the end sees nothing at first. It then gets only m4,
            // which was sent after its first pull.
            assertEquals(PullStatus.NO_NEW_MSG, fromEnd.pullMessage(PullType.PullEndContinue, 0, 10).getPullStatus());
            send("lightTypes", 4, 5);
            assertEquals(Collections.singletonList("m4"), bodies(fromEnd.pullMessage(PullType.PullEndContinue, 0, 10)));

            // A negative offset is rejected; the exact message text is pinned.
            TLQClientException negative = assertThrows(TLQClientException.class,
                    () -> consumer.pullMessage(PullType.PullOffset, -1, 1));
            assertEquals("consumerOffset      6  can't be less than 0", negative.getMessage());
            // A second topic cannot be subscribed while the first stands.
            TLQClientException second = assertThrows(TLQClientException.class, () -> consumer.subscribe("other"));
            assertEquals("Subscribing to multiple topics is not currently supported！", second.getMessage());
        } finally {
            consumer.shutdown();
            fromEnd.shutdown();
        }
    }

    @Test
    void consumerCommitAckMovesTheProgress() throws Exception {
        topicWith("lightCommit", 3);
        TLQLightPullConsumer consumer = light("lightCommit", "lightCommitG");
        // Auto-commit is turned off before start(), so the pull below leaves the progress at −1.
        consumer.setAutoCommit(false);
        consumer.start();
        try {
            PullResult result = consumer.pullMessage(PullType.PullContinue, 0, 10);
            assertEquals(Arrays.asList("m0", "m1", "m2"), bodies(result));
            Set<QueryGroupProgressResult> progress = consumer.getdefaultMQPullConsumer().getConsumerProgress();
            assertEquals(1, progress.size());
            assertEquals(-1L, progress.iterator().next().getConsumerOffset());

            List<MessageOffset> offsets = new ArrayList<>();
            // Only m0 and m1 are acked, which moves the offset to 1, not 2.
            for (MessageExt m : result.getMsgFoundList().subList(0, 2)) {
                offsets.add(m.getOffset());
            }
            TopicBrokerInfo tb = result.getMessageQueue();
            consumer.consumerCommitAck(new ConsumerAck("lightCommit", NS, "lightCommitG", consumer.getClientId(), offsets), tb);
            assertOffset(1L, "lightCommit", "lightCommitG");
            QueryGroupProgressResult after = consumer.getdefaultMQPullConsumer().getConsumerProgress().iterator().next();
            assertEquals(1L, after.getConsumerOffset());
            assertEquals("lightCommitG", after.getGroupName());
            assertEquals("lightCommit", after.getTopic());
            // With three messages m0 to m2, the progress reports a minimum of 0 and a maximum of
            // 2.
            assertEquals(0L, after.getMinOffset());
            assertEquals(2L, after.getMaxOffset());
            // With the committed offset at 1, fetchConsumeOffset reports 2, the next position to
            // read.
            assertEquals(2L, consumer.getdefaultMQPullConsumer().fetchConsumeOffset(tb, true).getConsumequeueOffset());

            // Acknowledging m2 on its own then moves the offset to 2.
            consumer.getdefaultMQPullConsumer().acknowledge(result.getMsgFoundList().get(2));
            assertOffset(2L, "lightCommit", "lightCommitG");
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void asyncPullsAreAckedOnceWithAutoCommitAndNeverWithout() throws Exception {
        topicWith("lightAsync", 3);
        // auto keeps autoCommit at its default, and its callback pull of two messages must commit
        // up to offset 1. manual turns autoCommit off and must leave its group at −1.
        TLQPullConsumer auto = new TLQPullConsumer("lightAsyncG");
        TLQPullConsumer manual = new TLQPullConsumer("lightAsyncManualG");
        // One queue of capacity 4 collects the callbacks of both consumers, one pull each.
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
        try {
            auto.setNamesrvAddr(addr);
            auto.subscribe("lightAsync");
            auto.start();
            auto.pullMessage(PullType.PullContinue, 0, 2, into(results));
            PullResult result = await(results);
            assertEquals(Arrays.asList("m0", "m1"), bodies(result));
            assertEquals(auto.getConsumerId(), result.getConsumerId());
            assertOffset(1L, "lightAsync", "lightAsyncG");

            manual.setNamesrvAddr(addr);
            manual.setAutoCommit(false);
            manual.subscribe("lightAsync");
            manual.start();
            manual.pullMessage(PullType.PullOffset, 2, 5, into(results));
            assertEquals(Collections.singletonList("m2"), bodies(await(results)));
            // assertOffset returns at once when the offset is already −1, so this pause gives any
            // late commit time to land before the check.
            Thread.sleep(100);
            assertOffset(-1L, "lightAsync", "lightAsyncManualG");
        } finally {
            auto.shutdown();
            manual.shutdown();
        }
    }

    @Test
    void stateSubscriptionAndOffsetRules() throws Exception {
        TLQLightPullConsumer consumer = new TLQLightPullConsumer("lightRulesG");
        consumer.setNamesrvAddr(addr);
        // start() without a subscription is refused, and shutdown is still called afterwards.
        TLQClientException e = assertThrows(TLQClientException.class, consumer::start);
        assertEquals("Consumer subscription information is null", e.getMessage());
        consumer.shutdown();

        TLQLightPullConsumer udp = light("lightRules", "lightRulesUdpG");
        // Pulling is refused under UDP at start(), before any pull is made.
        udp.setProtocolType(ProtocolType.UDP);
        e = assertThrows(TLQClientException.class, udp::start);
        assertEquals("CODE: 11008  DESC: pull message is not supported in UDP mode!", e.getMessage());
        udp.shutdown();

        TLQLightPullConsumer notStarted = light("lightRules", "lightRules2G");
        // A subscribed consumer that was never started refuses to pull and names its state.
        e = assertThrows(TLQClientException.class, () -> notStarted.pullMessage(PullType.PullContinue, 0, 1));
        assertEquals("The consumer is not in running status, CREATE_JUST", e.getMessage());

        TLQPullConsumer regex = new TLQPullConsumer("lightRules3G");
        // After a pattern subscription, a further subscribe is refused; an empty SQL expression is
        // refused as well.
        regex.subscribe("light*");
        assertThrows(TLQClientException.class, () -> regex.subscribe("lightRules"));
        e = assertThrows(TLQClientException.class, () -> new TLQPullConsumer("x").subscribeBySql("t", ""));
        assertEquals("The sql expression cannot be empty!", e.getMessage());

        TLQPullConsumer impl = new TLQPullConsumer("lightRules4G");
        // getConsumerOffset maps PullLatest to −2, PullContinue to −1 and PullEndContinue to −3,
        // and passes 7 through only for PullOffset. A null type is refused.
        assertEquals(-2L, impl.getDefaultMQPullConsumerImpl().getConsumerOffset(PullType.PullLatest, 7));
        assertEquals(-1L, impl.getDefaultMQPullConsumerImpl().getConsumerOffset(PullType.PullContinue, 7));
        assertEquals(-3L, impl.getDefaultMQPullConsumerImpl().getConsumerOffset(PullType.PullEndContinue, 7));
        assertEquals(7L, impl.getDefaultMQPullConsumerImpl().getConsumerOffset(PullType.PullOffset, 7));
        e = assertThrows(TLQClientException.class, () -> impl.getDefaultMQPullConsumerImpl().getConsumerOffset(null, 7));
        assertEquals("PullType cannot be empty ", e.getMessage());
    }

    @Test
    void sqlSubscriptionPullsOnlyTheMatchingMessages() throws Exception {
        assertTrue(api.createTopic(addr, "t4sql", NS, 3000).isSuccess());
        // The values 0, 2 and 4 give the bodies a0, a2 and a4 with the attribute a set to the same
        // value, so the filter a > 1 keeps a2 and a4.
        sendWithA("t4sql", 0, 2, 4);
        TLQLightPullConsumer consumer = new TLQLightPullConsumer("t4sqlG");
        consumer.setNamesrvAddr(addr);
        consumer.subscribeBySql("t4sql", "a > 1");
        consumer.start();
        BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
        try {
            PullResult result = consumer.pullMessage(PullType.PullContinue, 0, 10);
            assertEquals(Arrays.asList("a2", "a4"), bodies(result));
            // The attribute comes back as a Number, so intValue() is compared.
            assertEquals(2, ((Number) result.getMsgFoundList().get(0).getAttr("a")).intValue());
            assertEquals(4, ((Number) result.getMsgFoundList().get(1).getAttr("a")).intValue());
            // The committed offset is 2, the position of a4, so the skipped a0 is counted too.
            assertOffset(2L, "t4sql", "t4sqlG");
            PullResult again = consumer.pullMessage(PullType.PullContinue, 0, 10);
            // The second continue pull must find no matching message, shown either as a status
            // other than FOUND or as an empty list.
            assertTrue(again.getPullStatus() != PullStatus.FOUND || again.getMsgFoundList().isEmpty(), String.valueOf(again));

            // the asynchronous pull by offset filters the same way
            consumer.getdefaultMQPullConsumer().pullMessage(null, PullType.PullOffset, 0, 10, into(results), 3000);
            assertEquals(Arrays.asList("a2", "a4"), bodies(await(results)));
        } finally {
            consumer.shutdown();
        }

        // without autoCommit the client acknowledges the skipped a=0 itself; a2 and a4 wait for the caller
        TLQLightPullConsumer manual = new TLQLightPullConsumer("t4sqlManualG");
        manual.setNamesrvAddr(addr);
        manual.setAutoCommit(false);
        manual.subscribeBySql("t4sql", "a > 1");
        manual.start();
        try {
            assertEquals(Arrays.asList("a2", "a4"), bodies(manual.pullMessage(PullType.PullContinue, 0, 10)));
            // Only the skipped a0 at position 0 is committed, because a2 and a4 await the caller's
            // ack.
            assertOffset(0L, "t4sql", "t4sqlManualG");
        } finally {
            manual.shutdown();
        }

        TLQLightPullConsumer invalid = new TLQLightPullConsumer("t4sqlBadG");
        // A malformed expression is refused with a parse error, and no subscription is stored.
        TLQClientException e = assertThrows(TLQClientException.class, () -> invalid.subscribeBySql("t4sql", "a >"));
        assertTrue(e.getMessage().startsWith("Invalid sql expression [a >]: Parse error"), e.getMessage());
        assertTrue(invalid.getdefaultMQPullConsumer().getSubscriptionInner().isEmpty());
    }

    @Test
    void sqlSubscriptionPullsAndTheListenerLearnsTheQueues() throws Exception {
        assertTrue(api.createTopic(addr, "lightSql", NS, 3000).isSuccess());
        sendWithA("lightSql", 2);
        TLQPullConsumer consumer = new TLQPullConsumer("lightSqlG");
        consumer.setNamesrvAddr(addr);
        consumer.subscribeBySql("lightSql", "a > 1");
        BlockingQueue<Set<TopicBrokerInfo>> told = new ArrayBlockingQueue<>(4);
        // The listener records each queue set it is given. The first one must arrive within 5 s
        // and equal the consumer's own broker list.
        consumer.registerTopicBrokerListener("lightSql", (topic, queues) -> told.add(queues));
        consumer.start();
        try {
            Set<TopicBrokerInfo> queues = told.poll(5, TimeUnit.SECONDS);
            assertEquals(consumer.getTopicBrokerInfoList(), queues);
            assertEquals(Collections.singletonList("a2"), bodies(consumer.pullMessage(PullType.PullContinue, 0, 5)));
            // A second start() is refused and names the RUNNING state.
            TLQClientException e = assertThrows(TLQClientException.class, consumer::start);
            assertEquals("The PullConsumer service state not OK, maybe started once, RUNNING", e.getMessage());
        } finally {
            consumer.shutdown();
        }
        // After shutdown, a pull is refused.
        assertThrows(TLQClientException.class, () -> consumer.pullMessage(PullType.PullContinue, 0, 5));
    }
}
