/*
 * Runs HTPPullConsumer against the server at addr, from StandInTestBase, covering synchronous and
 * asynchronous pulls, tag filters, client acknowledgement, pulls from a chosen queue at an offset,
 * broadcasting and misuse. Each test creates its own topic in NS with its own group and sends
 * tagged messages whose bodies are the tag followed by the index within that send call. It then
 * pulls them and reads the group's committed offset through a shared TLQClientAPIImpl. Offsets are
 * checked through assertOffset, which polls, so a commit that arrives after a pull returns still
 * passes.
 */
package com.pelbevia.client.htp.consumer;

import com.pelbevia.client.StandInTestBase;
import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullMsgCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.htp.producer.HTPProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * HTPPullConsumer against the stand-in, one test per way of pulling and acknowledging.
 */
class HTPPullConsumerTest extends StandInTestBase {
    /**
     * Namespace used for topic creation and for the progress queries.
     */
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

    private static void topicWith(String topic, String... tags) throws Exception {
        // Topic creation must succeed before anything is sent to it.
        assertTrue(api.createTopic(addr, topic, NS, 3000).isSuccess());
        send(topic, tags);
    }

    private static void send(String topic, String... tags) throws Exception {
        HTPProducer producer = new HTPProducer(addr);
        producer.start();
        try {
            for (int i = 0; i < tags.length; i++) {
                // The body is the tag plus its index within this call, so each call numbers from
                // 0: sending a lone "a" later gives body a0 again.
                producer.send(new Message(topic, tags[i], (tags[i] + i).getBytes(StandardCharsets.UTF_8)));
            }
        } finally {
            producer.shutdown();
        }
    }

    private static long groupOffset(String topic, String group) throws Exception {
        // The group's committed offset; the client-acknowledge tests expect -1 here before any
        // acknowledge.
        return api.getConsumerProgress(addr, NS, topic, group, 3000).getConsumerOffset();
    }

    private static void assertOffset(long expected, String topic, String group) throws Exception {
        // Retries every 20 ms for up to 5 s, then asserts on the last value read, so a wrong
        // offset fails showing the actual value.
        long deadline = System.currentTimeMillis() + 5000;
        long actual;
        while ((actual = groupOffset(topic, group)) != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, actual);
    }

    /**
     * Returned unstarted, so tests can change settings before start.
     */
    private static HTPPullConsumer consumer(String topic, String group) throws Exception {
        HTPPullConsumer consumer = new HTPPullConsumer(addr);
        consumer.setConsumerGroup(group);
        consumer.subscribe(topic);
        return consumer;
    }

    private static List<String> bodies(List<MessageExt> messages) {
        List<String> result = new ArrayList<>();
        for (MessageExt m : messages) {
            result.add(new String(m.getBody(), StandardCharsets.UTF_8));
        }
        return result;
    }

    @Test
    void syncPullsWithAutoAckAreCommittedByTheBroker() throws Exception {
        // Four messages, a0 to a3, at offsets 0 to 3.
        topicWith("pullSync", "a", "a", "a", "a");
        HTPPullConsumer consumer = consumer("pullSync", "pullSyncG");
        consumer.start();
        try {
            // pull() returns one message and pull(1) a list of one; both commit without
            // acknowledge, so after two pulls the offset is 1.
            Message one = consumer.pull();
            assertEquals("a0", new String(one.getBody(), StandardCharsets.UTF_8));
            assertEquals(Collections.singletonList("a1"), bodies(consumer.pull(1).getMsgFoundList()));
            assertOffset(1L, "pullSync", "pullSyncG");
            // Asks for up to 10 but only two remain; the offset moves to that of a3, which is 3.
            assertEquals(Arrays.asList("a2", "a3"), bodies(consumer.pull(10, 2000).getMsgFoundList()));
            assertOffset(3L, "pullSync", "pullSyncG");
            // With nothing left, the result is null rather than an empty message.
            assertNull(consumer.pull());
            // long polling: a message sent while the pull waits is returned by it
            new Thread(() -> {
                try {
                    // The sender waits 300 ms so its message lands while the pull below is still
                    // waiting, up to 3000 ms.
                    Thread.sleep(300);
                    send("pullSync", "a");
                } catch (Exception ignored) {
                }
            }).start();
            // The new message's body is a0 because send numbers from 0 on each call.
            assertEquals(Collections.singletonList("a0"), bodies(consumer.pull(10, 3000).getMsgFoundList()));
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void tagFilterReturnsOnlyMatchingMessages() throws Exception {
        // Bodies a0, b1, a2, c3 and b4, at offsets 0 to 4.
        topicWith("pullTag", "a", "b", "a", "c", "b");
        HTPPullConsumer consumer = consumer("pullTag", "pullTagG");
        // "b||c" selects messages tagged b or c, and is set before start.
        consumer.addTagFilter("b||c");
        consumer.start();
        try {
            assertEquals("b||c", consumer.getTagFilter());
            // The a-tagged messages are not returned, yet the committed offset is 4, that of b4,
            // so filtered messages are passed over rather than left pending.
            assertEquals(Arrays.asList("b1", "c3", "b4"), bodies(consumer.pull(10).getMsgFoundList()));
            assertOffset(4L, "pullTag", "pullTagG");
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void clientAcknowledgeMovesTheOffsetOnlyAfterAcknowledge() throws Exception {
        topicWith("pullAck", "a", "a", "a");
        HTPPullConsumer consumer = consumer("pullAck", "pullAckG");
        // Turns automatic acknowledgement off, so offsets move only on acknowledge.
        consumer.setClientAcknowledge();
        consumer.start();
        try {
            Message first = consumer.pull();
            // The pause lets any commit caused by the pull reach the server, so -1 shows that none
            // was made.
            Thread.sleep(100);
            assertOffset(-1L, "pullAck", "pullAckG");
            // Acknowledging a0 commits offset 0.
            consumer.acknowledge(first);
            assertOffset(0L, "pullAck", "pullAckG");
            // The same message cannot be acknowledged twice.
            assertThrows(TLQClientException.class, () -> consumer.acknowledge(first));

            PullResult rest = consumer.pull(10);
            assertEquals(Arrays.asList("a1", "a2"), bodies(rest.getMsgFoundList()));
            Thread.sleep(100);
            assertOffset(0L, "pullAck", "pullAckG");
            // Acknowledging the whole PullResult commits up to a2, at offset 2.
            consumer.acknowledge(rest);
            assertOffset(2L, "pullAck", "pullAckG");
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void asyncPullsDeliverToTheCallbackAndAreAcknowledged() throws Exception {
        topicWith("pullAsync", "a", "a", "a");
        HTPPullConsumer consumer = consumer("pullAsync", "pullAsyncG");
        consumer.start();
        try {
            // The callbacks put either the result or the throwable on the queue; the test thread
            // waits with a timeout, and the instanceof check prints a failure's text.
            BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);
            // Two messages, a0 and a1, arrive in one PullResult and are committed without
            // acknowledge, to offset 1.
            consumer.pull(2, new PullCallback() {
                @Override
                public void onSuccess(PullResult pullResult) {
                    results.add(pullResult);
                }

                @Override
                public void onException(Throwable e) {
                    results.add(e);
                }
            });
            Object r = results.poll(5, TimeUnit.SECONDS);
            assertTrue(r instanceof PullResult, String.valueOf(r));
            assertEquals(Arrays.asList("a0", "a1"), bodies(((PullResult) r).getMsgFoundList()));
            assertOffset(1L, "pullAsync", "pullAsyncG");

            // The single-message callback variant receives a2, and the offset moves to 2.
            consumer.pull(new PullMsgCallback() {
                @Override
                public void onSuccess(Message message) {
                    results.add(message);
                }

                @Override
                public void onException(Throwable e) {
                    results.add(e);
                }
            });
            r = results.poll(5, TimeUnit.SECONDS);
            assertTrue(r instanceof Message, String.valueOf(r));
            assertEquals("a2", new String(((Message) r).getBody(), StandardCharsets.UTF_8));
            assertOffset(2L, "pullAsync", "pullAsyncG");
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void pullMessageFromASelectedQueueAtAnOffset() throws Exception {
        topicWith("pullSel", "a", "a", "a");
        HTPPullConsumer consumer = consumer("pullSel", "pullSelG");
        // Client acknowledgement, so the explicit-offset pulls below commit nothing until
        // acknowledge is called.
        consumer.setClientAcknowledge();
        consumer.start();
        try {
            // Queues of the subscription are keyed by topic name; the first queue is used for
            // every pull here.
            TopicBrokerInfo tb = consumer.fetchSubscribeMessageQueues().get("pullSel").iterator().next();
            BrokerSelector selector = new BrokerSelector(tb);
            // Starts at offset 1 and asks for up to 10, so a1 and a2 come back and a0 is skipped.
            assertEquals(Arrays.asList("a1", "a2"), bodies(consumer.pullMessage(selector, 1, 10).getMsgFoundList()));
            assertNotNull(consumer.fetchConsumeOffset(tb));
            // After reading through offset 2, the fetched consume offset reads 3.
            assertEquals(3L, consumer.fetchConsumeOffset(tb).getConsumequeueOffset());

            BlockingQueue<Object> results = new ArrayBlockingQueue<>(10);
            // Async pull of one message from offset 0, which returns a0.
            consumer.pullMessage(selector, 0, 1, new PullCallback() {
                @Override
                public void onSuccess(PullResult pullResult) {
                    results.add(pullResult);
                }

                @Override
                public void onException(Throwable e) {
                    results.add(e);
                }
            });
            Object r = results.poll(5, TimeUnit.SECONDS);
            assertTrue(r instanceof PullResult, String.valueOf(r));
            PullResult result = (PullResult) r;
            assertEquals(Collections.singletonList("a0"), bodies(result.getMsgFoundList()));
            // The earlier reads at offsets 1 and 2 committed nothing, so the group offset stays -1
            // until a0 is acknowledged and 0 is committed.
            Thread.sleep(100);
            assertOffset(-1L, "pullSel", "pullSelG");
            consumer.acknowledge(result);
            assertOffset(0L, "pullSel", "pullSelG");
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void broadcastingConsumersEachPullEveryMessageFromTheirOwnOffsets() throws Exception {
        topicWith("pullBc", "a", "a", "a");
        HTPPullConsumer first = consumer("pullBc", "pullBcG");
        HTPPullConsumer second = consumer("pullBc", "pullBcG");
        // Both consumers share group pullBcG and enable broadcast before start.
        first.setBroadcastEnabled();
        second.setBroadcastEnabled();
        first.start();
        second.start();
        try {
            // first pulls two messages, then the last one, then gets null; second still receives
            // all three from offset 0, so broadcasting keeps a position per consumer, not per
            // group.
            assertEquals(Arrays.asList("a0", "a1"), bodies(first.pull(2).getMsgFoundList()));
            assertEquals(Collections.singletonList("a2"), bodies(first.pull(10).getMsgFoundList()));
            assertNull(first.pull());
            assertEquals(Arrays.asList("a0", "a1", "a2"), bodies(second.pull(10).getMsgFoundList()));
        } finally {
            first.shutdown();
            second.shutdown();
        }
    }

    @Test
    void secondConsumeModelAndEmptySubscriptionFail() throws Exception {
        HTPPullConsumer consumer = new HTPPullConsumer(addr);
        consumer.setConsumerGroup("pullEmptyG");
        consumer.setConsumeModel(ConsumeModel.CLUSTERING);
        // A second consume model throws, even though the first was set explicitly to CLUSTERING.
        TLQClientException twice = assertThrows(TLQClientException.class, () -> consumer.setConsumeModel(ConsumeModel.BROADCASTING));
        assertEquals("consumeModel can't set twice", twice.getMessage());
        // Starting without subscribe is allowed; the failure comes at pull time.
        consumer.start();
        try {
            // pull and fetchSubscribeMessageQueues fail with the same message, which ends in a
            // space.
            TLQClientException empty = assertThrows(TLQClientException.class, consumer::pull);
            assertEquals("The subscription information cannot be empty! ", empty.getMessage());
            empty = assertThrows(TLQClientException.class, consumer::fetchSubscribeMessageQueues);
            assertEquals("The subscription information cannot be empty! ", empty.getMessage());
        } finally {
            consumer.shutdown();
        }
        // After shutdown, pull(1) throws TLQClientException as well.
        assertThrows(TLQClientException.class, () -> consumer.pull(1));
    }
}
