/*
 * Checks the rules the producer's sends depend on, with no producer ever started: TLQFaultStrategy
 * selection and isolation over hand-built two-broker routes, delay-broker avoidance through
 * HTPProducerImpl, BatchMessageContainerImpl count and byte limits, ResultFuture outcomes, and
 * Validators size checks driven by a producer's own limits. Brokers come from broker() and
 * messages from msg(), which sizes only the body. HTPProducerImpl instances wrap producers that
 * are built but never started.
 */
package com.pelbevia.client.htp.producer;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.htp.producer.container.BatchMessageContainerImpl;
import com.pelbevia.client.htp.producer.container.ResultFuture;
import com.pelbevia.client.htp.producer.impl.HTPProducerImpl;
import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.MessageUtil;
import com.pelbevia.client.utils.Validators;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the sends rest on: broker choice with fault avoidance, the batch container's full and
 * space checks with its result futures, and the message checks.
 */
class SendRulesTest {

    /**
     * Only the name and port differ between the brokers built here; all use the loopback IP and
     * state 1.
     */
    private static TopicBrokerInfo broker(String name, int port) {
        TopicBrokerInfo info = new TopicBrokerInfo();
        info.setBrokerName(name);
        info.setIp("127.0.0.1");
        info.setPort(port);
        info.setState(1);
        return info;
    }

    /**
     * Only the body length varies, so every size limit below is reached through bodyBytes.
     */
    private static Message msg(int bodyBytes) {
        return new Message("topicA", new byte[bodyBytes]);
    }

    @Test
    void faultStrategySkipsUnavailableBrokerWhileAnotherIsThere() {
        TopicBrokerInfo a = broker("a", 1);
        TopicBrokerInfo b = broker("b", 2);
        TopicPublishInfo route = new TopicPublishInfo();
        route.getTopicBrokerInfos().add(a);
        route.getTopicBrokerInfos().add(b);
        TLQFaultStrategy strategy = new TLQFaultStrategy();

        // Fault avoidance is still off at this point, so even a failing 5000 ms update leaves the
        // broker available.
        strategy.updateFaultItem(a.getBrokerUniqueId(), 5000, true);
        assertTrue(strategy.isAvailable(a.getBrokerUniqueId()), "no isolation while fault avoidance is off");

        strategy.setSendLatencyFaultEnable(true);
        // Both updates use the same 10 ms latency. Only the one whose boolean argument is true
        // makes the broker unavailable.
        strategy.updateFaultItem(a.getBrokerUniqueId(), 10, false);
        assertTrue(strategy.isAvailable(a.getBrokerUniqueId()), "a fast successful send isolates nothing");
        strategy.updateFaultItem(a.getBrokerUniqueId(), 10, true);
        assertFalse(strategy.isAvailable(a.getBrokerUniqueId()));
        // All four selections must return b, so skipping a does not depend on where a rotation
        // happens to stand.
        for (int i = 0; i < 4; i++) {
            assertSame(b, strategy.selectOneMessageQueue(route, null, null, "c"));
        }
        // the broker of the failed attempt is avoided too
        strategy = new TLQFaultStrategy();
        strategy.setSendLatencyFaultEnable(true);
        for (int i = 0; i < 4; i++) {
            // Passing "b" as the previous broker's name makes the strategy choose a on each of
            // four calls, even with no fault recorded.
            assertSame(a, strategy.selectOneMessageQueue(route, null, "b", "c"));
        }
        // all isolated: a broker is still chosen rather than none
        strategy.updateFaultItem(a.getBrokerUniqueId(), 10, true);
        strategy.updateFaultItem(b.getBrokerUniqueId(), 10, true);
        assertNotNull(strategy.selectOneMessageQueue(route, null, null, "c"));
        // An empty route gives null rather than an exception.
        assertNull(strategy.selectOneMessageQueue(new TopicPublishInfo(), null, null, "c"));
    }

    @Test
    void delayedMessagesAvoidBrokerThatRefusedThem() throws Exception {
        TopicBrokerInfo a = broker("a", 1);
        TopicBrokerInfo b = broker("b", 2);
        TopicPublishInfo route = new TopicPublishInfo();
        route.getTopicBrokerInfos().add(a);
        route.getTopicBrokerInfos().add(b);
        HTPProducerImpl impl = new HTPProducerImpl(new HTPProducer("tcp://127.0.0.1:9888"));
        // A delay window of 30000 ms that starts now marks broker a as refusing delayed messages,
        // so selectBrokerForDelay must pick b four times.
        impl.getFaultStrategy().updateDelayItem(a.getBrokerUniqueId(), System.currentTimeMillis(), 30000);
        for (int i = 0; i < 4; i++) {
            assertSame(b, impl.selectBrokerForDelay(route, null));
        }
        // The window now starts 30000 ms in the past and lasts 30000 ms, so it ends now: (now −
        // 30000) + 30000 = now, and broker a counts as available again.
        impl.getFaultStrategy().updateDelayItem(a.getBrokerUniqueId(), System.currentTimeMillis() - 30000, 30000);
        assertTrue(impl.getFaultStrategy().checkDelayBrokerIsAvailable(a.getBrokerUniqueId()), "delay time over");
    }

    @Test
    void batchContainerFullAndSpace() {
        Message m = msg(100);
        // size is the full message size computed by MessageUtil, not just the 100 body bytes. The
        // byte limit below is built from it, so exactly two such messages fit.
        int size = MessageUtil.getMessageSize(m);
        BatchMessageContainerImpl byCount = new BatchMessageContainerImpl();
        // The limits are 2 messages and no byte limit. addMsg returns true once the container
        // becomes full, so the first add returns false and the second returns true.
        byCount.setProducer(2, 0);
        m.setMsgId("m1");
        assertFalse(byCount.addMsg(m, new ResultFuture(1000), CommunicationMode.SYNC));
        Message m2 = msg(100);
        m2.setMsgId("m2");
        assertTrue(byCount.haveEnoughSpace(m2));
        assertTrue(byCount.addMsg(m2, new ResultFuture(1000), CommunicationMode.SYNC), "full at the count limit");
        // Once full by count, even a 1-byte body has no room.
        assertFalse(byCount.haveEnoughSpace(msg(1)));
        assertEquals(2, byCount.getSendMessages().size());
        assertEquals(2, byCount.getSendResultFutureMap().size());
        // clear() must empty the messages, drop the futures and reset the running size to 0, after
        // which space is available again.
        byCount.clear();
        assertTrue(byCount.isEmpty());
        assertEquals(0, byCount.getCurrentBatchSize());
        assertTrue(byCount.haveEnoughSpace(m));

        BatchMessageContainerImpl byBytes = new BatchMessageContainerImpl();
        // The byte limit is 2 × size: after m, a second message of the same size fits exactly,
        // while one with a single extra body byte does not.
        byBytes.setProducer(0, 2 * size);
        assertFalse(byBytes.addMsg(m, new ResultFuture(1000), CommunicationMode.ASYNC));
        assertTrue(byBytes.haveEnoughSpace(m2), "exactly at the byte limit fits");
        assertFalse(byBytes.haveEnoughSpace(msg(101)));
        assertTrue(byBytes.addMsg(m2, new ResultFuture(1000), CommunicationMode.ASYNC));

        BatchMessageContainerImpl unlimited = new BatchMessageContainerImpl();
        unlimited.setProducer(0, 0);
        // With both limits at 0, a 4 × 1024 × 1024 + 1 = 4194305-byte body is still refused.
        assertFalse(unlimited.haveEnoughSpace(msg(4 * 1024 * 1024 + 1)), "4 MB cap without a byte limit");
    }

    @Test
    void resultFutureDeliversResultErrorOrTimeout() {
        ResultFuture ok = new ResultFuture(1000);
        // A result stored with a null error is handed back by waitResponse.
        ok.putResult(new SendResult(SendStatus.SEND_OK, "id"), null);
        assertEquals("id", ok.waitResponse(1000, 0).getMsgId());

        ResultFuture failed = new ResultFuture(1000);
        // A stored error comes back from waitResponse as an HTPException rather than a result.
        failed.putResult(null, new IllegalStateException("broken"));
        assertThrows(HTPException.class, () -> failed.waitResponse(1000, 0));

        // When nothing is stored within the wait, null is returned instead of an exception.
        assertNull(new ResultFuture(10).waitResponse(10, 0), "no result within the time");
    }

    /**
     * The message checks run with the producer's own limits (the generic checks are covered by
     * ValidatorsTest).
     */
    @Test
    void messageChecksUseTheProducersLimits() throws Exception {
        HTPProducer producer = new HTPProducer("tcp://127.0.0.1:9888");
        // The 1000-byte limit is set on the producer before HTPProducerImpl wraps it, and the
        // checks below read it through the impl. A 1000-byte body passes and 1001 is rejected. A
        // batch of 500 passes, but two bodies of 600 (1200 in total) are rejected.
        producer.setMaxMessageSize(1000);
        HTPProducerImpl impl = new HTPProducerImpl(producer);

        Validators.checkMessage(msg(1000), impl);
        assertEquals(11008, code(() -> Validators.checkMessage(msg(1001), impl)));
        Validators.checkBatchMessage(Collections.singletonList(msg(500)), impl);
        assertEquals(11008, code(() -> Validators.checkBatchMessage(Arrays.asList(msg(600), msg(600)), impl)), "batch total");

        // Switching to UDP makes the 100-byte UDP limit apply: 100 passes and 101 fails. Any batch
        // is rejected under UDP, even one 1-byte message.
        producer.setProtocolType(ProtocolType.UDP);
        producer.setUdpMaxMessageSize(100);
        Validators.checkMessage(msg(100), impl);
        assertEquals(11008, code(() -> Validators.checkMessage(msg(101), impl)), "UDP limit");
        assertEquals(11008, code(() -> Validators.checkBatchMessage(Collections.singletonList(msg(1)), impl)));
        // The producer was never started, so send refuses before any size check or network call.
        HTPException e = assertThrows(HTPException.class, () -> producer.send(msg(1)));
        assertTrue(e.getMessage().contains("state not OK"), "a producer not started sends nothing");
    }

    private interface Check {
        void run() throws Exception;
    }

    /**
     * Runs the check, requires a TLQClientException, and returns its response code for comparison.
     */
    private static int code(Check check) {
        TLQClientException e = assertThrows(TLQClientException.class, check::run);
        return e.getResponseCode();
    }
}
