/*
 * Runs TLQPushConsumer against the in-memory server started by StandInTestBase. It checks delivery
 * through the registered listener, suspend and resume, and offsets committed either automatically
 * or by acknowledge. A shared TLQClientAPIImpl creates topics and reads each group's committed
 * offset. Every test uses its own topic and group so their offsets do not mix. Messages are sent
 * by short-lived HTPProducer instances with bodies "m<i>", and waits poll for up to 8 seconds
 * instead of sleeping a fixed time.
 */
package com.pelbevia.client.consumer.impl;

import com.pelbevia.client.StandInTestBase;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.listener.ConsumeStatus;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.htp.producer.HTPProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * TLQPushConsumer against the stand-in: listener delivery, suspend/resume, acknowledgements.
 */
class TLQPushConsumerTest extends StandInTestBase {
    private static final String NS = "defaultNameSpace";
    /**
     * Started once for the class and used only for createTopic and reading consumer progress.
     */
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
     * Sends from inclusive to exclusive with a fresh producer, so send(t, 3, 6) sends m3, m4 and
     * m5.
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

    private static long groupOffset(String topic, String group) throws Exception {
        // The group's committed offset in namespace NS. The tests expect -1 before any commit and,
        // after a commit, the offset of the last consumed message.
        return api.getConsumerProgress(addr, NS, topic, group, 3000).getConsumerOffset();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The condition is asserted once more after the deadline, so a timeout fails the test
        // instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private static void waitForOffset(String topic, String group, long expected) throws Exception {
        long deadline = System.currentTimeMillis() + 8000;
        while (groupOffset(topic, group) != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, groupOffset(topic, group));
    }

    private static List<String> bodies(List<MessageExt> messages) {
        List<String> list = new ArrayList<>();
        for (MessageExt m : messages) {
            list.add(new String(m.getBody(), StandardCharsets.UTF_8));
        }
        return list;
    }

    /**
     * The topic is created before subscribing. With retryFirst, the first listener call returns
     * RECONSUME_LATER without recording anything, so those messages count only if they are
     * delivered again.
     */
    private static TLQPushConsumer consumer(String topic, String group, List<MessageExt> received, boolean retryFirst)
            throws Exception {
        assertTrue(api.createTopic(addr, topic, NS, 3000).isSuccess());
        TLQPushConsumer consumer = new TLQPushConsumer(group);
        consumer.setNamesrvAddr(addr);
        consumer.subscribe(topic);
        // Starting at true when retryFirst is false makes compareAndSet always fail, so every
        // batch is accepted.
        AtomicBoolean retried = new AtomicBoolean(!retryFirst);
        consumer.registerMessageListener(msgs -> {
            if (retried.compareAndSet(false, true)) {
                return ConsumeStatus.RECONSUME_LATER;
            }
            received.addAll(msgs);
            return ConsumeStatus.CONSUME_SUCCESS;
        });
        return consumer;
    }

    @Test
    void listenerReceivesEveryMessageAndAutoAckMovesTheOffset() throws Exception {
        List<MessageExt> received = new CopyOnWriteArrayList<>();
        TLQPushConsumer consumer = consumer("pushAll", "pushAllG", received, true);
        // Three messages before start and three after cover both the backlog and newly arriving
        // messages.
        send("pushAll", 0, 3);
        consumer.start();
        try {
            send("pushAll", 3, 6);
            waitFor(() -> received.size() >= 6);
            assertEquals(new HashSet<>(Arrays.asList("m0", "m1", "m2", "m3", "m4", "m5")), new HashSet<>(bodies(received)));
            // Offset 5 for six messages numbered 0 to 5 is the last consumed offset, not a count.
            waitForOffset("pushAll", "pushAllG", 5L);
            // After an extra pause the size must be exactly 6, so nothing was delivered twice once
            // consumption succeeded.
            Thread.sleep(200);
            assertEquals(6, received.size());
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void nothingArrivesWhileSuspended() throws Exception {
        List<MessageExt> received = new CopyOnWriteArrayList<>();
        TLQPushConsumer consumer = consumer("pushSuspend", "pushSuspendG", received, false);
        consumer.start();
        try {
            consumer.suspend();
            Thread.sleep(300);
            send("pushSuspend", 0, 2);
            // Two messages sit unconsumed for 1.2 seconds, so an empty list shows that the
            // suspension held.
            Thread.sleep(1200);
            assertTrue(received.isEmpty(), bodies(received).toString());
            consumer.resume();
            waitFor(() -> received.size() >= 2);
            assertEquals(new HashSet<>(Arrays.asList("m0", "m1")), new HashSet<>(bodies(received)));
        } finally {
            consumer.shutdown();
        }
    }

    @Test
    void clientAcknowledgeMovesTheOffsetOnlyAfterAcknowledge() throws Exception {
        List<MessageExt> received = new CopyOnWriteArrayList<>();
        TLQPushConsumer consumer = consumer("pushAck", "pushAckG", received, false);
        // Client acknowledge is chosen before start, so a successful listener result alone must
        // not move the offset.
        consumer.setClientAcknowledge();
        send("pushAck", 0, 2);
        consumer.start();
        try {
            waitFor(() -> received.size() >= 2);
            Thread.sleep(200);
            // Still -1 after both messages were delivered, because nothing was acknowledged yet.
            assertEquals(-1L, groupOffset("pushAck", "pushAckG"));
            Set<String> acked = new HashSet<>();
            for (MessageExt m : received) {
                consumer.acknowledge(m);
                acked.add(new String(m.getBody(), StandardCharsets.UTF_8));
            }
            assertEquals(new HashSet<>(Arrays.asList("m0", "m1")), acked);
            // Offset 1 is the last of the two acknowledged messages.
            waitForOffset("pushAck", "pushAckG", 1L);
        } finally {
            consumer.shutdown();
        }
    }
}
