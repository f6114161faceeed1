/*
 * Calls the static checks of Validators, a few Message setters and two ServerUtil helpers directly
 * with literal inputs, and asserts that each input either passes or throws TLQClientException or
 * IllegalArgumentException. Producer and consumer arguments are dynamic proxies built by stub.
 * Each proxy answers only the getters it is given, so a check that reads any other property fails
 * the test. Many cases sit exactly one step past a limit, so they pin the boundary itself.
 */
package com.pelbevia.client.utils;

import com.pelbevia.client.common.CheckType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.tools.util.ServerUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The checks producers, consumers and the admin commands run before they send anything.
 */
class ValidatorsTest {

    @AfterEach
    void clearSizeCache() {
        // checkBrokerSizeLimit keeps a measured size between calls, so it is cleared here and no
        // test sees a size left by another.
        Validators.removeMessageSize();
    }

    /** An interface stand-in answering the named getters; any other call fails the test. */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object... nameValue) {
        // nameValue alternates method name and answer. An odd length throws
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        Map<String, Object> answers = new HashMap<>();
        for (int i = 0; i < nameValue.length; i += 2) {
            answers.put((String) nameValue[i], nameValue[i + 1]);
        }
        // Calls are matched by method name only, so overloads share one answer, and toString or
        // hashCode also throw unless they are named. Under Proxy rules, a null answer for a
        // primitive getter throws NullPointerException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (!answers.containsKey(m.getName())) {
                throw new UnsupportedOperationException(m.getName());
            }
            return answers.get(m.getName());
        });
    }

    /**
     * The TCP limit is 1000 and the UDP limit is 100; the message tests use 1001 and 101 bytes to
     * land one byte past each.
     */
    private static TLQProducerInner producer(ProtocolType type, String namesrvAddr) {
        return stub(TLQProducerInner.class, "getProtocolType", type, "getMaxMessageSize", 1000,
                "getUdpMaxMessageSize", 100, "getNamesrvAddr", namesrvAddr);
    }

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @Test
    void namesOfTopicsGroupsNamespacesAndClients() throws Exception {
        Validators.checkTopic("orders.v1-a_b");
        // "t" plus 127 characters is 128 long and passes; the 129-character case below fails, so
        // 128 is the longest topic name.
        Validators.checkTopic("t" + repeat('x', 127));
        for (String bad : new String[]{" ", "1topic", "to pic", "t" + repeat('x', 128)}) {
            assertThrows(TLQClientException.class, () -> Validators.checkTopic(bad), bad);
        }
        Validators.checkGroup("grp_1.a-b");
        // "g" plus 64 is 65 characters and is rejected. The group must also be non-null, non-empty
        // and must not start with an underscore.
        for (String bad : new String[]{null, "", "_grp", "g" + repeat('x', 64)}) {
            assertThrows(TLQClientException.class, () -> Validators.checkGroup(bad), bad);
        }
        Validators.checkDomain("defaultNameSpace");
        // Namespaces follow the same 65-character bound, and a leading digit is rejected as it is
        // for topics.
        for (String bad : new String[]{null, "", "9ns", "n" + repeat('x', 64)}) {
            assertThrows(TLQClientException.class, () -> Validators.checkDomain(bad), bad);
        }
        // consumers check the client id a default config generates
        Validators.checkClientId(new ClientConfig().getClientId());
        // 65 characters is over the client id limit; a single blank is also refused.
        assertThrows(TLQClientException.class, () -> Validators.checkClientId(repeat('c', 65)));
        assertThrows(TLQClientException.class, () -> Validators.checkClientId(" "));

        // A wildcard or a comma makes the topic count as a pattern; a plain name does not.
        assertTrue(Validators.checkTopicIsRegex("orders.*"));
        assertTrue(Validators.checkTopicIsRegex("a,b"));
        assertFalse(Validators.checkTopicIsRegex("orders"));
    }

    @Test
    void groupFilterRules() throws Exception {
        // Terms are separated by "||". Wildcards, "#" and commas inside the text are accepted.
        for (String ok : new String[]{"tagA", "tagA||tagB", "tag*||#", "a,b"}) {
            Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, ok);
        }
        List<String> sixteen = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            sixteen.add("t" + i);
        }
        // Sixteen terms pass; adding a seventeenth below makes the rule fail, so sixteen is the
        // maximum.
        Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, String.join("||", sixteen));
        sixteen.add("t16");
        String seventeen = String.join("||", sixteen);
        // A single "|", a leading "|", an empty term and a space are each rejected.
        for (String bad : new String[]{null, "", "||", "a|b", "|a", "a b", seventeen}) {
            assertThrows(TLQClientException.class,
                    () -> Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, bad), bad);
        }
    }

    @Test
    void messageChecksBeforeSend() throws Exception {
        TLQProducerInner tcp = producer(ProtocolType.TCP, "127.0.0.1:9888");
        Validators.checkMessage(new Message("t1", new byte[10]), tcp);

        assertThrows(TLQClientException.class, () -> Validators.checkMessage(null, tcp));
        // An empty body, a topic starting with a digit, and 1001 bytes (one over 1000) are each
        // refused.
        assertThrows(TLQClientException.class, () -> Validators.checkMessage(new Message("t1", new byte[0]), tcp));
        assertThrows(TLQClientException.class, () -> Validators.checkMessage(new Message("1t", new byte[1]), tcp));
        assertThrows(TLQClientException.class, () -> Validators.checkMessage(new Message("t1", new byte[1001]), tcp));
        // With an empty name server address even a one-byte message is refused.
        assertThrows(TLQClientException.class,
                () -> Validators.checkMessage(new Message("t1", new byte[1]), producer(ProtocolType.TCP, "")));
        // UDP has its own, smaller limit
        assertThrows(TLQClientException.class,
                () -> Validators.checkMessage(new Message("t1", new byte[101]), producer(ProtocolType.UDP, "127.0.0.1:9888")));

        // attributes count towards the size
        Message withAttr = new Message("t1", new byte[990]);
        withAttr.putAttr("key", "value-value");
        assertTrue(Validators.getAttrMessageSize(withAttr) > 10);
        // 990 body bytes plus more than 10 attribute bytes exceed the 1000 limit that the body
        // alone fits.
        assertThrows(TLQClientException.class, () -> Validators.checkMessage(withAttr, tcp));
        withAttr.setUserAttr("abc");
        // After setUserAttr("abc") the reported attribute size is 3, so the key/value pair put
        // earlier no longer adds to it.
        assertEquals(3, Validators.getAttrMessageSize(withAttr));

        Message badLevel = new Message("t1", new byte[1]);
        // Delay level 19 is outside the accepted range.
        badLevel.setDelayTimeLevel(19);
        assertThrows(TLQClientException.class, () -> Validators.checkMessage(badLevel, tcp));

        // batches: no UDP, not empty, limit applies to the sum
        List<Message> two = Arrays.asList(new Message("t1", new byte[600]), new Message("t1", new byte[600]));
        // Each 600-byte message fits alone, but their sum of 1200 exceeds 1000.
        assertThrows(TLQClientException.class, () -> Validators.checkBatchMessage(two, tcp));
        assertThrows(TLQClientException.class,
                () -> Validators.checkBatchMessage(Collections.<Message>emptyList(), tcp));
        assertThrows(TLQClientException.class, () -> Validators.checkBatchMessage(
                Collections.singletonList(new Message("t1", new byte[1])), producer(ProtocolType.UDP, "127.0.0.1:9888")));
        // 400 + 400 = 800 stays under 1000, so the batch passes.
        Validators.checkBatchMessage(Arrays.asList(new Message("t1", new byte[400]), new Message("t1", new byte[400])), tcp);

        // broker limit: the size cached per thread is measured afresh after removeMessageSize
        Validators.checkBrokerSizeLimit(100, new Message("t1", new byte[50]));
        // Without this reset the 150-byte message below would not be measured afresh, as the
        // comment above notes.
        Validators.removeMessageSize();
        TLQClientException over = assertThrows(TLQClientException.class,
                () -> Validators.checkBrokerSizeLimit(100, new Message("t1", new byte[150])));
        // The test pins the exact response code the broker limit failure carries.
        assertEquals(11008, over.getResponseCode());
    }

    @Test
    void delayAndTagRulesOfMessage() throws Exception {
        Message plain = new Message("t1", "b".getBytes());
        assertFalse(Validators.delayMsg(plain));

        Message delayed = new Message("t1", "b".getBytes());
        // Delay is given in seconds: 5 becomes a deliver time of 5000 ms.
        delayed.setDelayTime(5);
        assertEquals(5000, delayed.getDeliverTime());
        assertTrue(Validators.delayMsg(delayed));
        assertThrows(IllegalArgumentException.class, () -> delayed.setDelayTime(0));
        assertThrows(IllegalArgumentException.class, () -> delayed.setDelayTime(3 * 24 * 3600));
        // The rejected calls leave the earlier 5000 in place.
        assertEquals(5000, delayed.getDeliverTime());
        delayed.setDelayTimeMs(1500);
        // 1500 ms is reported as 2000, rounded to a whole second.
        assertEquals(2000, delayed.getDeliverTime());

        Message timed = new Message("t1", "b".getBytes());
        long at = System.currentTimeMillis() + 60000;
        timed.setDeliveryTime(at);
        // An absolute time in the future is stored unchanged as the deliver time.
        assertEquals(at, timed.getDeliverTime());
        assertThrows(IllegalArgumentException.class, () -> timed.setDeliveryTime(System.currentTimeMillis() - 1000));
        // at / 1000 is a seconds value; read as milliseconds it lies far in the past, so it is
        // refused like the time one second ago.
        assertThrows(IllegalArgumentException.class, () -> timed.setDeliveryTime(at / 1000));

        assertEquals("tagA", new Message("t1", "tagA", "b".getBytes()).getTag());
        // Tags must be non-empty, contain no space, not start with "-", and be at most 128
        // characters ("t" plus 128 is 129).
        for (String bad : new String[]{"", "tag a", "-tag", "t" + repeat('x', 128)}) {
            assertThrows(IllegalArgumentException.class, () -> new Message("t1", bad, "b".getBytes()), bad);
        }
    }

    @Test
    void consumerPullChecks() throws Exception {
        TLQConsumerInner queue = stub(TLQConsumerInner.class, "getModeType", ModeType.QUEUE, "getProtocolType", ProtocolType.TCP);
        TLQConsumerInner topic = stub(TLQConsumerInner.class, "getModeType", ModeType.TOPIC, "getProtocolType", ProtocolType.UDP);

        // In QUEUE mode the requested 5000 is cut to 1 rather than refused.
        assertEquals(1, Validators.checkPullMaxNums(queue, 5000));
        assertEquals(2000, Validators.checkPullMaxNums(topic, 2000));
        assertThrows(TLQClientException.class, () -> Validators.checkPullMaxNums(topic, 0));
        // In TOPIC mode the count must lie from 1 to 2000; 0 and 2001 throw instead of being
        // clamped.
        assertThrows(TLQClientException.class, () -> Validators.checkPullMaxNums(topic, 2001));

        Validators.checkConsumerModeType(queue, PullType.PullContinue);
        Validators.checkConsumerModeType(topic, PullType.PullOffset);
        // QUEUE mode accepts PullContinue but not PullOffset; TOPIC mode accepts PullOffset but
        // not a null pull type.
        assertThrows(TLQClientException.class, () -> Validators.checkConsumerModeType(queue, PullType.PullOffset));
        assertThrows(TLQClientException.class, () -> Validators.checkConsumerModeType(topic, null));

        Validators.checkConsumerPullMode(queue);
        // Pull mode is accepted for the QUEUE consumer and refused for the TOPIC one.
        assertThrows(TLQClientException.class, () -> Validators.checkConsumerPullMode(topic));
    }

    @Test
    void brokerConfigKeysOfUpdateBrokerConfig() {
        Properties ok = new Properties();
        ok.setProperty("system.log_level", "3");
        ok.setProperty("network.listen_port", "9888");
        ok.setProperty("register.nameserver_url_list", "tcp://127.0.0.1:9888");
        ok.setProperty("server_config.consumer_ack_timeout", "30");
        ok.setProperty("server_config.long_poll_service_num", "2");
        // Each key must be a known section and name joined by a dot.
        assertTrue(ServerUtil.checkBrokerConfig(ok));
        // A key with no section, an unknown name under a known section, and a known name under an
        // unknown section each give false.
        for (String bad : new String[]{"log_level", "system.no_such_key", "topic.log_level"}) {
            Properties p = new Properties();
            p.setProperty(bad, "1");
            assertFalse(ServerUtil.checkBrokerConfig(p), bad);
        }
    }

    @Test
    void buildRegexJoinsTheExprsAndPassesOtherTextThrough() {
        // Each "expr" of the JSON array is joined with "||", in array order.
        assertEquals("a||b", ServerUtil.buildRegex("[{\"expr\":\"a\"},{\"expr\":\"b\"}]"));
        // Empty input comes back as an empty string.
        assertEquals("", ServerUtil.buildRegex(""));
    }
}
