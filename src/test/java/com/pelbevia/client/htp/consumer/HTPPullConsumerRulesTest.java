/*
 * Checks, without starting any consumer, the configuration rules of HTPPullConsumer and how each
 * rebalance strategy divides queues. Pull type, consume model and rebalance strategy may each be
 * set once, whether by setter or from Properties, and enabling broadcast fixes the pull type. The
 * allocation test takes each strategy from ConsumerCommon.getAllocateStrategy and compares which
 * TopicBrokerInfo entries each consumer id receives from a fixed list.
 */
package com.pelbevia.client.htp.consumer;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.PullFromWhere;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.RebalanceStrategy;
import com.pelbevia.client.consumer.rebalance.AllocateShareAll;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.producer.TopicBrokerInfo;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules of the pull consumers' settings: set-once settings, the Properties handlers, rebalance strategies.
 */
class HTPPullConsumerRulesTest {
    private static final String NAMESRV = "tcp://127.0.0.1:9888";

    @Test
    void settingsCanBeSetOnce() throws Exception {
        HTPPullConsumer consumer = new HTPPullConsumer(NAMESRV);
        // The first setPullType uses up the one allowed setting; a second call, even with another
        // value, throws with this message.
        consumer.setPullType(PullType.PullLatest);
        assertEquals("pull type can't set twice",
                assertThrows(TLQClientException.class, () -> consumer.setPullType(PullType.PullOffset)).getMessage());
        // setAllocateStrategy and setRebalanceStrategy share one once-only rule, so setting an
        // allocation object blocks a later strategy enum.
        consumer.setAllocateStrategy(new AllocateShareAll());
        assertEquals("rebalanceStrategy can't set twice", assertThrows(TLQClientException.class,
                () -> consumer.setRebalanceStrategy(RebalanceStrategy.SHARE_HASH)).getMessage());

        HTPPullConsumer broadcast = new HTPPullConsumer(NAMESRV);
        // Enabling broadcast sets the pull type to PullOffset by itself.
        broadcast.setBroadcastEnabled();
        assertEquals(PullType.PullOffset, broadcast.getPullType());
        // A different pull type under broadcasting gets its own message, while asking for
        // PullOffset again hits the set-twice rule.
        assertEquals("under broadcasting  pull type can't change",
                assertThrows(TLQClientException.class, () -> broadcast.setPullType(PullType.PullContinue)).getMessage());
        assertEquals("pull type can't set twice",
                assertThrows(TLQClientException.class, () -> broadcast.setPullType(PullType.PullOffset)).getMessage());
        // Broadcast itself can be enabled only once.
        assertThrows(TLQClientException.class, broadcast::setBroadcastEnabled);
        // Broadcast leaves the rebalance strategy unset, so it can still be set here.
        broadcast.setRebalanceStrategy(RebalanceStrategy.EXCLUSIVE_CIRCLE);
        assertEquals("EXCLUSIVE_CIRCLE", broadcast.getAllocateStrategy().getName());
    }

    @Test
    void propertiesGoThroughTheHandlers() throws Exception {
        Properties props = new Properties();
        props.setProperty("htp.nameserver.addr", NAMESRV);
        // "0" turns automatic acknowledgement off.
        props.setProperty("htp.consumer.auto.ack", "0");
        // Consume model and pull type set from Properties use up their one setting, so the setter
        // calls below throw.
        props.setProperty("htp.consumer.consume.model", "CLUSTERING");
        props.setProperty("htp.consumer.pull.type", "PullLatest");
        props.setProperty("htp.consumer.pull.from.where", "RemoteOffset");
        props.setProperty("htp.consumer.pull.timeout.ms", "1234");
        HTPPullConsumer consumer = new HTPPullConsumer(props);
        // The scheme prefix is stripped, leaving host:port.
        assertEquals("127.0.0.1:9888", consumer.getNamesrvAddr());
        assertFalse(consumer.isAutoAck());
        assertEquals(PullType.PullLatest, consumer.getPullType());
        assertEquals(PullFromWhere.RemoteOffset, consumer.getPullFromWhere());
        assertEquals(1234L, consumer.getPullTimeoutMs());
        assertThrows(TLQClientException.class, () -> consumer.setConsumeModel(ConsumeModel.BROADCASTING));
        assertThrows(TLQClientException.class, () -> consumer.setPullType(PullType.PullContinue));

        Properties bad = new Properties();
        // A value that fails to parse makes the constructor throw HTPException naming the key in
        // brackets.
        bad.setProperty("htp.consumer.pull.timeout.ms", "soon");
        assertEquals("Load config processing failed: [htp.consumer.pull.timeout.ms]",
                assertThrows(HTPException.class, () -> new HTPPullConsumer(bad)).getMessage());
        Properties unknown = new Properties();
        // Keys that no handler knows are rejected rather than ignored.
        unknown.setProperty("htp.consumer.unknown", "1");
        assertThrows(HTPException.class, () -> new HTPPullConsumer(unknown));
    }

    /**
     * Queues differ only by broker name, b0 to b(n-1), so list position tells them apart.
     */
    private static List<TopicBrokerInfo> queues(int n) {
        List<TopicBrokerInfo> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            TopicBrokerInfo tb = new TopicBrokerInfo();
            tb.setTopicName("t");
            tb.setBrokerName("b" + i);
            list.add(tb);
        }
        return list;
    }

    private static List<TopicBrokerInfo> alloc(RebalanceStrategy strategy, List<TopicBrokerInfo> mq, String cid, List<String> all) {
        AllocateMessageQueueStrategy s = ConsumerCommon.getAllocateStrategy(strategy);
        // Also checks that the strategy reports the name of the enum constant it was built from.
        assertEquals(strategy.name(), s.getName());
        return s.allocate("ns", cid, mq, all);
    }

    @Test
    void rebalanceStrategiesSplitTheQueues() {
        List<TopicBrokerInfo> mq = queues(5);
        List<String> two = Arrays.asList("c0", "c1");
        // Worked numbers for five queues and two consumers: SHARE_AVERAGELY gives c0 three queues
        // (0 to 2) and c1 two (3 and 4). EXCLUSIVE_CIRCLE deals them in turn: c0 gets 0, 2 and 4,
        // c1 gets 1 and 3.
        assertEquals(mq.subList(0, 3), alloc(RebalanceStrategy.SHARE_AVERAGELY, mq, "c0", two));
        assertEquals(mq.subList(3, 5), alloc(RebalanceStrategy.SHARE_AVERAGELY, mq, "c1", two));
        assertEquals(Arrays.asList(mq.get(0), mq.get(2), mq.get(4)), alloc(RebalanceStrategy.EXCLUSIVE_CIRCLE, mq, "c0", two));
        assertEquals(Arrays.asList(mq.get(1), mq.get(3)), alloc(RebalanceStrategy.EXCLUSIVE_CIRCLE, mq, "c1", two));
        // Hashing fixes no order, so the two shares are compared as sets: they must not overlap,
        // and together they must cover all five queues.
        Set<TopicBrokerInfo> hashed = new HashSet<>(alloc(RebalanceStrategy.SHARE_HASH, mq, "c0", two));
        List<TopicBrokerInfo> other = alloc(RebalanceStrategy.SHARE_HASH, mq, "c1", two);
        assertTrue(Collections.disjoint(hashed, other));
        hashed.addAll(other);
        assertEquals(new HashSet<>(mq), hashed);
        // SHARE_ALL gives every consumer the whole list.
        assertEquals(mq, alloc(RebalanceStrategy.SHARE_ALL, mq, "c1", two));
        // A null strategy falls back to AllocateShareAll.
        assertEquals(AllocateShareAll.class, ConsumerCommon.getAllocateStrategy(null).getClass());

        // more consumers than queues: a "share" strategy gives the extra consumer a shared queue, an exclusive one none
        List<TopicBrokerInfo> few = queues(2);
        List<String> three = Arrays.asList("c0", "c1", "c2");
        // c2 is third of three consumers with only two queues: SHARE_CIRCLE wraps around and gives
        // it queue 0, while EXCLUSIVE_AVERAGELY leaves it none.
        assertEquals(Collections.singletonList(few.get(0)), alloc(RebalanceStrategy.SHARE_CIRCLE, few, "c2", three));
        assertTrue(alloc(RebalanceStrategy.EXCLUSIVE_AVERAGELY, few, "c2", three).isEmpty());
        // c9 is not in the consumer list, and EXCLUSIVE_HASH gives it nothing.
        assertTrue(alloc(RebalanceStrategy.EXCLUSIVE_HASH, few, "c9", three).isEmpty());

        // getConsumeModelInt folds model, pull type and strategy into one int; these two fixed
        // combinations pin its results.
        assertEquals(7, ConsumerCommon.getConsumeModelInt(ConsumeModel.BROADCASTING, PullType.PullOffset,
                ConsumerCommon.getAllocateStrategy(RebalanceStrategy.EXCLUSIVE_HASH)));
        assertEquals(0, ConsumerCommon.getConsumeModelInt(ConsumeModel.CLUSTERING, PullType.PullContinue, new AllocateShareAll()));
    }
}
