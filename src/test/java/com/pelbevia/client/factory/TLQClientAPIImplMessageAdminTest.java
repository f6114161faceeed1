/*
 * Exercises the admin reads of TLQClientAPIImpl against the server at addr, inherited from
 * StandInTestBase, after real producers and pull consumers have left data there. One api instance
 * is started once before all tests and shut down after them, so every test and helper reuses it.
 * sendTo creates a namespace and topic and sends bodies to it. Each test then checks what the
 * group, progress, stats, scheduled-message and message-by-id queries report for that data. Each
 * test works in its own namespace and topic, so exact counts are not disturbed by another test's
 * messages.
 */
package com.pelbevia.client.factory;

import com.pelbevia.client.StandInTestBase;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.QueryGroupProgressResult;
import com.pelbevia.client.consumer.common.FetchCommittedOffsetRequest;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import com.pelbevia.client.htp.producer.HTPProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.remoting.body.*;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.tools.admin.common.AdminResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The admin methods of TLQClientAPIImpl that read what producers and consumers left on the stand-in:
 * consumer groups, progress and reset, consumer stats, message and scheduled-message statistics,
 * message by id; and the offsets API, which has no wire format, failing instead of hanging.
 */
class TLQClientAPIImplMessageAdminTest extends StandInTestBase {

    /**
     * Timeout in milliseconds passed to every admin call in this class.
     */
    private static final long T = 3000;
    private static TLQClientAPIImpl api;

    @BeforeAll
    static void startApi() {
        api = new TLQClientAPIImpl(new NettyClientConfig(), new DefaultHTPAdmin());
        api.start();
    }

    @AfterAll
    static void stopApi() {
        api.shutdown();
    }

    /**
     * The whole result goes into the failure message, so a failing call shows the server's code
     * and text.
     */
    private static void ok(AdminResult result) {
        assertTrue(result.isSuccess(), result.toString());
    }

    @SuppressWarnings("unchecked")
    private static <X> X data(AdminResult result) {
        ok(result);
        return (X) result.getData();
    }

    /**
     * Checks both that the call failed and that its numeric code matches the enum's, so a failure
     * for another reason does not pass.
     */
    private static void fails(ResponseCode code, AdminResult result) {
        assertFalse(result.isSuccess(), result.toString());
        assertEquals(code.getStateCode(), result.getCode(), result.toString());
    }

    /** Creates namespace ns with the topic and sends the bodies to it. */
    private static List<SendResult> sendTo(String ns, String topic, String... bodies) throws Exception {
        // Namespace and topic are created before the producer starts, and the producer is shut
        // down in finally even if a send throws; results come back in send order, so index i
        // belongs to bodies[i].
        ok(api.createZone(addr, ns, T));
        ok(api.createTopic(addr, topic, ns, T));
        HTPProducer producer = new HTPProducer(addr, ns);
        producer.start();
        try {
            List<SendResult> results = new ArrayList<>();
            for (String body : bodies) {
                results.add(producer.send(new Message(topic, body.getBytes(StandardCharsets.UTF_8))));
            }
            return results;
        } finally {
            producer.shutdown();
        }
    }

    /** Progress of group gG on nsG/topic, through the single-topic query. */
    private static Properties progress(String topic) throws Exception {
        // The single-topic query returns one Properties per requested group; with only gG
        // requested, element 0 is its progress.
        List<Properties> result = data(api.queryConsumerGroupProgress(addr, topic, "nsG", singletonList("gG"), T));
        return result.get(0);
    }

    /** Progress of group gG on nsG/topic, through the versioned many-topic query. */
    private static TopicGroupProgress topicProgress(String topic) throws Exception {
        // Builds a request with one namespace, one topic and one group; the reply is nested the
        // same way, so index 0 at each level picks nsG, the topic and gG.
        List<NsTopicGroups> query = singletonList(new NsTopicGroups("nsG", singletonList(new TopicGroup(topic, singletonList("gG")))));
        List<NsTopicGroupProgress> result = data(api.queryConsumerGroupProgress(addr, query, T));
        assertEquals("nsG", result.get(0).getNamespace());
        return result.get(0).getTopicGroupProgress().get(0);
    }

    @Test
    void consumerGroupsProgressResetAndStats() throws Exception {
        // Three messages get offsets 0 to 2; the consumer pulls two of them, m0 and m1, before
        // anything is queried.
        sendTo("nsG", "tG", "m0", "m1", "m2");
        HTPPullConsumer consumer = new HTPPullConsumer(addr, "defaultCluster", "nsG", "gG");
        consumer.subscribe("tG");
        consumer.start();
        try {
            assertEquals(2, consumer.pull(2, T).getMsgFoundList().size());
        } finally {
            consumer.shutdown();
        }

        // Compared as a string, so this checks that gG is the only group and also the shape of
        // each entry.
        assertEquals("[{groupName=gG}]", api.consumerGroupList(addr, "tG", "nsG", T).getData().toString());
        TopicNamespace tn = new TopicNamespace();
        tn.setNamespace("nsG");
        tn.setTopic("tG");
        // The namespace-keyed variant takes topic/namespace pairs and groups the group names under
        // each topic.
        List<NsTopicGroups> byNs = data(api.consumerGroupList(addr, singletonList(tn), T));
        assertEquals("nsG", byNs.get(0).getNamespace());
        assertEquals(singletonList("gG"), byNs.get(0).getTopicGroupList().get(0).getGroupName());

        // Worked numbers: three sent and two pulled give a committed offset of 1 (the last
        // pulled), a consumed count of 2 (offset + 1) and a total of 3.
        Properties progress = progress("tG");
        assertEquals("1", progress.getProperty("CONSUMER_GROUP_OFFSET"));
        assertEquals("2", progress.getProperty("consumerMsgNum"));
        assertEquals("3", progress.getProperty("msgTotalNum"));
        TopicGroupProgress topicProgress = topicProgress("tG");
        assertEquals("tG", topicProgress.getTopic());
        // Min and max are the offsets of the first and last stored message, 0 and 2, not counts.
        assertEquals(0, topicProgress.getMinOffset());
        assertEquals(2, topicProgress.getMaxOffset());
        assertEquals(3, topicProgress.getMsgTotalNum());
        assertEquals("gG", topicProgress.getGroupProgress().get(0).getGroupName());
        assertEquals(1, topicProgress.getGroupProgress().get(0).getConsumerOffset());
        assertEquals(2, topicProgress.getGroupProgress().get(0).getConsumerMsgNum());
        // A third way to read the same progress; it must agree with the two queries above.
        QueryGroupProgressResult groupProgress = api.getConsumerProgress(addr, "nsG", "tG", "gG", T);
        assertEquals("tG", groupProgress.getTopic());
        assertEquals(0, groupProgress.getMinOffset());
        assertEquals(2, groupProgress.getMaxOffset());
        assertEquals(1, groupProgress.getConsumerOffset());

        NsTopicGroup ntg = new NsTopicGroup();
        ntg.setNamespace("nsG");
        ntg.setTopic("tG");
        ntg.setGroup("gG");
        // Stats are requested by namespace, topic and group triples, and one triple yields one
        // entry.
        List<ConsumerStats> allStats = data(api.queryConsumerStats(addr, singletonList(ntg), T));
        ConsumerStats stats = allStats.get(0);
        assertEquals("gG", stats.getGroup());
        assertEquals(1, stats.getConsumerMsgOffset());
        assertEquals(3, stats.getTopicMsgTotal());
        // 4 equals the byte length of the two pulled bodies, m0 and m1, at two UTF-8 bytes each.
        assertEquals(4, stats.getConsumerMsgSize());
        // Uses >= so the check does not depend on how many pull requests the consumer made
        // internally.
        assertTrue(stats.getPullRequestCount() >= 1);

        // After a reset with 1, the consumed count reads 3, all messages. After a reset with 0,
        // the offset reads -1 and nothing counts as consumed.
        ok(api.resetConsumerOffset(addr, "tG", "nsG", "gG", 1, T));
        assertEquals("3", progress("tG").getProperty("consumerMsgNum"));
        ok(api.resetConsumerOffset(addr, "tG", "nsG", "gG", 0, T));
        assertEquals("-1", progress("tG").getProperty("CONSUMER_GROUP_OFFSET"));
        assertEquals("0", progress("tG").getProperty("consumerMsgNum"));

        // Deleting the only group leaves the topic's group list empty rather than failing.
        ok(api.delConsumerGroup(addr, "tG", "nsG", singletonList("gG"), T));
        assertEquals(emptyList(), api.consumerGroupList(addr, "tG", "nsG", T).getData());

        // an empty topic (offsets -1) counts nothing as consumed
        ok(api.createTopic(addr, "tEmpty", "nsG", T));
        // gG was deleted and never read tEmpty, yet both queries still return a row for it, with
        // both counts at 0.
        assertEquals("0", progress("tEmpty").getProperty("msgTotalNum"));
        assertEquals("0", progress("tEmpty").getProperty("consumerMsgNum"));
        assertEquals(0, topicProgress("tEmpty").getMsgTotalNum());
        assertEquals(0, topicProgress("tEmpty").getGroupProgress().get(0).getConsumerMsgNum());
    }

    @Test
    void messageStatisticsScheduledMessagesAndMessageById() throws Exception {
        // Three undelayed messages, s0 to s2, at offsets 0 to 2; their send results are kept so
        // one can be looked up by id later.
        List<SendResult> sent = sendTo("nsS", "tS", "s0", "s1", "s2");
        HTPProducer producer = new HTPProducer(addr, "nsS");
        producer.start();
        try {
            Message delayed = new Message("tS", "later".getBytes(StandardCharsets.UTF_8));
            // The statistics below still report 3 for tS and one scheduled message, so this
            // delayed send is counted apart from the topic's messages.
            delayed.setDelayTime(600);
            producer.send(delayed);
        } finally {
            producer.shutdown();
        }

        // domainMsgNum counts the namespace's messages, the three undelayed ones.
        MsgStatisticInfo stats = data(api.statisticsMessage(addr, "nsS", singletonList("tS"), T, 1));
        assertEquals(3, stats.getDomainMsgNum());
        MsgTopicInfo topic = stats.getMsgTopicInfos().get(0);
        assertEquals("tS", topic.getTopicName());
        assertEquals(3, topic.getMsgNum());
        assertEquals(0, topic.getMinOffset().getConsumequeueOffset());
        assertEquals(2, topic.getMaxOffset().getConsumequeueOffset());
        // topics without a namespace are not sent: only the total comes back
        stats = data(api.statisticsMessage(addr, null, singletonList("tS"), T, 1));
        // Uses >= because the total is not limited to nsS, so messages sent by other tests may add
        // to it.
        assertTrue(stats.getTotalMsgNum() >= 3);

        List<ScheduleMsgStatistic> scheduled = data(api.statisticsScheduledMessage(addr, "nsS", "tS", T));
        assertEquals(1, scheduled.size());
        assertEquals("nsS", scheduled.get(0).getNamespace());
        assertEquals("tS", scheduled.get(0).getTopic());
        assertEquals(1, scheduled.get(0).getMsgNum());
        // The scheduled time is still ahead of now because the delay has not run out.
        assertTrue(scheduled.get(0).getMaxTime() > System.currentTimeMillis());
        // Reads the pending message back, with its original topic and body.
        List<ScheduleMsgInfo> waiting = data(api.queryScheduledMsg(addr, "nsS", "tS", 0, 0, 10, T));
        assertEquals(1, waiting.size());
        assertEquals("later", new String(waiting.get(0).getBody(), StandardCharsets.UTF_8));
        assertEquals("tS", waiting.get(0).getSourceTopic());

        // The offset message id is three hex fields joined by "@", parsed in order as two longs
        // and an int; sent.get(1) targets s1.
        String[] id = sent.get(1).getOffsetMsgId().split("@");
        PullResult found = data(api.queryMsgByServerMsgId(addr, Long.parseLong(id[0], 16), Long.parseLong(id[1], 16),
                Integer.parseInt(id[2], 16), "broker-a", T));
        assertEquals("nsS/tS", found.getDomain() + "/" + found.getTopic());
        assertEquals("s1", new String(found.getMsgFoundList().get(0).getBody(), StandardCharsets.UTF_8));
        // The client message id must match too, so the lookup found that very message and not just
        // one with the same body.
        assertEquals(sent.get(1).getMsgId(), found.getMsgFoundList().get(0).getMsgId());
        // Keeping the first field but passing 99999 as the second points at no message, which must
        // give CB_MESSAGE_NOT_FOUND rather than an empty success.
        fails(ResponseCode.CB_MESSAGE_NOT_FOUND, api.queryMsgByServerMsgId(addr, Long.parseLong(id[0], 16), 99999, 0, "broker-a", T));
    }

    @Test
    void offsetsApiWithoutWireFormatFailsRatherThanHangs() throws Exception {
        // get bounds the wait at 5 seconds; a TimeoutException there escapes the catch and fails
        // the test, so only a future that completed exceptionally passes.
        try {
            api.fetchCommittedOffset(new FetchCommittedOffsetRequest(), addr, 2000).get(5, TimeUnit.SECONDS);
            fail("the stand-in has no answer for command 1024");
        } catch (ExecutionException expected) {
            assertNotNull(expected.getCause());
        }
        try {
            api.fetchBeginOrEndOffsetAsync(addr, singletonList("tS"), "nsS", "cid", 2000, true).get(5, TimeUnit.SECONDS);
            fail("the stand-in has no answer for command 6013");
        } catch (ExecutionException expected) {
            // The async offsets call must fail specifically with TLQBrokerException as the cause.
            assertTrue(expected.getCause() instanceof TLQBrokerException, expected.toString());
        }
    }
}
