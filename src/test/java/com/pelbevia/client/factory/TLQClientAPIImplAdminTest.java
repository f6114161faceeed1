/*
 * Exercises the admin methods of TLQClientAPIImpl against the in-memory server from
 * StandInTestBase, with the API built from a DefaultHTPAdmin. Each call returns an AdminResult. ok
 * asserts success, data also casts the payload to the type the caller's variable expects, and
 * fails asserts failure with a given ResponseCode state code. The tests share one server, so each
 * uses its own namespace, topic and account names. The test that deletes brokers starts a separate
 * StubServer so the shared one keeps its broker. Results are read both from the broker and from
 * the name server.
 */
package com.pelbevia.client.factory;

import com.pelbevia.client.StandInTestBase;
import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.DomainTopicSet;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.remoting.body.*;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.stubs.StubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The public admin methods of TLQClientAPIImpl against the stand-in, the API created as DefaultHTPAdmin
 * does: namespaces and topics, accounts, white addresses, broker config and the name-server queries,
 * plus the failures of unknown namespaces, topics and accounts. Messages: TLQClientAPIImplMessageAdminTest.
 */
class TLQClientAPIImplAdminTest extends StandInTestBase {

    /**
     * The timeout in milliseconds passed to every admin call.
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

    private static void ok(AdminResult result) {
        assertTrue(result.isSuccess(), result.toString());
    }

    @SuppressWarnings("unchecked")
    private static <X> X data(AdminResult result) {
        ok(result);
        return (X) result.getData();
    }

    private static void fails(ResponseCode code, AdminResult result) {
        assertFalse(result.isSuccess(), result.toString());
        // The expected code is compared through getStateCode with the result's numeric code.
        assertEquals(code.getStateCode(), result.getCode(), result.toString());
    }

    private static List<String> topics(String ns) throws Exception {
        List<String> names = new ArrayList<>();
        // Takes the broker's topic table entry for ns and keeps only the topic names, in the order
        // returned.
        for (TopicInfo topic : ((TopicList) data(api.fetchTopicListFromBroker(addr, ns, T))).getNamespaceTopicTable().get(ns)) {
            names.add(topic.getTopicName());
        }
        return names;
    }

    @Test
    void namespacesAndTopics() throws Exception {
        ok(api.createZone(addr, "nsA", T));
        ok(api.createZone(addr, "nsA2", T));
        ok(api.createTopic(addr, "tA1", "nsA", T));
        ok(api.createTopic(addr, "tA2", "nsA", T));

        List<String> nsNames = new ArrayList<>();
        // Each namespace comes back as Properties keyed DOMAIN_NAME. containsAll is used because
        // other tests add namespaces to the shared server.
        List<Properties> fromBroker = data(api.fetchNamespaceFromBroker(addr, T));
        for (Properties p : fromBroker) {
            nsNames.add(p.getProperty("DOMAIN_NAME"));
        }
        assertTrue(nsNames.containsAll(asList("nsA", "nsA2")), nsNames.toString());
        assertEquals(asList("tA1", "tA2"), topics("nsA"));
        // The list form returns one TopicList per namespace, in the order asked. A namespace
        // without topics gives an empty list, not null.
        List<TopicList> two = data(api.fetchTopicListFromBroker(addr, asList("nsA", "nsA2"), T));
        assertEquals(2, two.size());
        assertEquals(2, two.get(0).getNamespaceTopicTable().get("nsA").size());
        assertEquals(emptyList(), two.get(1).getNamespaceTopicTable().get("nsA2"));

        // The name server view gives one DomainTopicSet for the namespace in cluster
        // defaultCluster, with the same topics as the broker.
        List<DomainTopicSet> fromNameSrv = data(api.fetchTopicListFromNameSrv(addr, "defaultCluster", "nsA", T));
        assertEquals(1, fromNameSrv.size());
        assertEquals("nsA", fromNameSrv.get(0).getDomain());
        assertEquals(asList("tA1", "tA2"), fromNameSrv.get(0).getTopics());
        Set<String> namespaces = data(api.fetchNamespaceFromNameserver(addr, "defaultCluster", T));
        // The default namespace is listed alongside those created here.
        assertTrue(namespaces.containsAll(asList("nsA", "nsA2", "defaultNameSpace")), namespaces.toString());

        ok(api.deleteTopic(addr, singletonList("tA2"), "nsA", T));
        assertEquals(singletonList("tA1"), topics("nsA"));
        // A deleted namespace also disappears from the name server's namespace set.
        ok(api.deleteZone(addr, singletonList("nsA2"), T));
        namespaces = data(api.fetchNamespaceFromNameserver(addr, "defaultCluster", T));
        assertFalse(namespaces.contains("nsA2"));
    }

    @Test
    void unknownNamespaceOrTopicIsAFailureResult() throws Exception {
        ok(api.createZone(addr, "nsU", T));
        ok(api.createTopic(addr, "tU", "nsU", T));
        // Creating a duplicate fails with an EXIST code, and naming an unknown namespace fails
        // with CB_NAMESPACE_NOT_EXIST.
        fails(ResponseCode.CB_NAMESPACE_EXIST, api.createZone(addr, "nsU", T));
        fails(ResponseCode.CB_TOPIC_EXIST, api.createTopic(addr, "tU", "nsU", T));
        fails(ResponseCode.CB_NAMESPACE_NOT_EXIST, api.createTopic(addr, "tU", "nsNone", T));
        fails(ResponseCode.CB_NAMESPACE_NOT_EXIST, api.deleteZone(addr, singletonList("nsNone"), T));
        fails(ResponseCode.CB_NAMESPACE_NOT_EXIST, api.fetchTopicListFromBroker(addr, "nsNone", T));
        fails(ResponseCode.CB_TOPIC_NOT_EXIST, api.deleteTopic(addr, singletonList("tNone"), "nsU", T));
        // For group operations on an unknown topic, the topic failure is reported even though
        // group g does not exist either.
        fails(ResponseCode.CB_TOPIC_NOT_EXIST, api.consumerGroupList(addr, "tNone", "nsU", T));
        fails(ResponseCode.CB_TOPIC_NOT_EXIST, api.queryConsumerGroupProgress(addr, "tNone", "nsU", singletonList("g"), T));
        fails(ResponseCode.CB_TOPIC_NOT_EXIST, api.resetConsumerOffset(addr, "tNone", "nsU", "g", 0, T));
        fails(ResponseCode.CB_TOPIC_NOT_EXIST, api.delConsumerGroup(addr, "tNone", "nsU", singletonList("g"), T));
        // Only with an existing topic does an unknown group give CB_GROUP_NOT_EXIST.
        fails(ResponseCode.CB_GROUP_NOT_EXIST, api.delConsumerGroup(addr, "tU", "nsU", singletonList("gNone"), T));

        // message counts mark an unknown namespace or topic with -1 instead of failing
        MsgStatisticInfo stats = data(api.statisticsMessage(addr, "nsNone", singletonList("tU"), T, 1));
        // An unknown namespace gives -1 both for the namespace total and for the topic. A known
        // namespace with an unknown topic gives 0 for the total and -1 for the topic.
        assertEquals(-1, stats.getDomainMsgNum());
        assertEquals(-1, stats.getMsgTopicInfos().get(0).getMsgNum());
        stats = data(api.statisticsMessage(addr, "nsU", singletonList("tNone"), T, 1));
        assertEquals(0, stats.getDomainMsgNum());
        assertEquals(-1, stats.getMsgTopicInfos().get(0).getMsgNum());
    }

    @Test
    void accountsAndAWrongAccount() throws Exception {
        ok(api.createAccountToBroker(addr, "acc1", "sec1", T));
        // The full form is a BrokerAclAccount of name, secret, group perms, namespace perms with
        // their topic perms, default group perm 1, default namespace perm 2, producer rate 100 and
        // consumer rate 200, as the reads below confirm.
        ok(api.createAccountToBroker(addr, new BrokerAclAccount("acc2", "sec2", singletonList(new Perms("g1", 3)),
                singletonList(new NamespacePerms("ns1", 1, singletonList(new Perms("t1", 2)))), 1, 2, 100, 200), 2, T));
        fails(ResponseCode.CB_ACCOUNT_EXIST, api.createAccountToBroker(addr, "acc1", "x", T));

        // a secret-only update keeps the permissions
        ok(api.updateAccountSecret(addr, "acc2", "sec2b", T));
        // With the trailing 2 the query returns BrokerAclAccount objects in creation order, acc1
        // then acc2. Without it, the query returns Properties keyed ACCESS_KEY and ACCESS_SEC.
        List<BrokerAclAccount> accounts = data(api.queryAccountInfoFromBroker(addr, T, 2));
        BrokerAclAccount acc2 = accounts.get(1);
        assertEquals("acc2", acc2.getUserName());
        assertEquals("sec2b", acc2.getPassword());
        assertEquals(1, acc2.getDefaultGroupPerm());
        assertEquals(2, acc2.getDefaultNamespacePerm());
        assertEquals("[Perms{name='g1', perm=3}]", acc2.getGroupPerms().toString());
        assertEquals("ns1", acc2.getNamespacePerms().get(0).getName());
        assertEquals("t1", acc2.getNamespacePerms().get(0).getTopicPerms().get(0).getName());
        assertEquals(100, acc2.getProducerRateData());
        assertEquals(200, acc2.getConsumerRateData());

        // the full update replaces the account
        ok(api.updateAccountSecret(addr, new BrokerAclAccount("acc1", "sec1b", new ArrayList<Perms>(),
                new ArrayList<NamespacePerms>(), 0, 7, 5, 6), 2, T));
        accounts = data(api.queryAccountInfoFromBroker(addr, T, 2));
        BrokerAclAccount acc1 = accounts.get(0);
        // The full update replaced acc1's defaults and rates with 7 and 5.
        assertEquals(7, acc1.getDefaultNamespacePerm());
        assertEquals(5, acc1.getProducerRateData());

        ok(api.deleteAccountFromBroker(addr, singletonList("acc1"), T));
        List<Properties> left = data(api.queryAccountInfoFromBroker(addr, T));
        assertEquals(1, left.size());
        assertEquals("acc2", left.get(0).getProperty("ACCESS_KEY"));
        assertEquals("sec2b", left.get(0).getProperty("ACCESS_SEC"));

        // Once deleted, acc1 is unknown to updates.
        fails(ResponseCode.CB_ACCOUNT_NOT_EXIST, api.updateAccountSecret(addr, "acc1", "x", T));
        // The list holds one unknown name. The read below shows acc2 is still present, so nothing
        // is deleted when any name is missing.
        fails(ResponseCode.CB_ACCOUNT_NOT_EXIST, api.deleteAccountFromBroker(addr, asList("acc2", "acc1"), T));
        assertEquals(left.toString(), api.queryAccountInfoFromBroker(addr, T).getData().toString());
    }

    @Test
    void whiteAddresses() throws Exception {
        ok(api.createWhiteAddr(addr, "10.0.0.1", T));
        ok(api.createWhiteAddr(addr, "10.0.0.2", T));
        // Addresses come back as one comma-joined string in the order they were added.
        assertEquals("10.0.0.1,10.0.0.2", api.whiteAddrList(addr, T).getData());
        ok(api.delWhiteAddr(addr, "10.0.0.1", T));
        assertEquals("10.0.0.2", api.whiteAddrList(addr, T).getData());
        // Deleting an address that is not listed fails with CB_INVALID_PARAMETER rather than a
        // not-exist code.
        fails(ResponseCode.CB_INVALID_PARAMETER, api.delWhiteAddr(addr, "10.9.9.9", T));
    }

    @Test
    void brokerConfig() throws Exception {
        Properties update = new Properties();
        update.setProperty("system.log_level", "debug");
        // An accepted key reads back from getBrokerConfig with the new value.
        ok(api.updateBrokerConfig(addr, update, T));
        Properties config = data(api.getBrokerConfig(addr, T));
        assertEquals("debug", config.getProperty("system.log_level"));
        Properties bad = new Properties();
        bad.setProperty("no.such.key", "1");
        // An unknown key fails with CB_CONFIG_KEY_INVALID.
        fails(ResponseCode.CB_CONFIG_KEY_INVALID, api.updateBrokerConfig(addr, bad, T));
    }

    @Test
    void nameServerClusterConfigAndOfflineBroker() throws Exception {
        assertEquals(singletonList("defaultCluster"), api.fetchClusterName(addr, T).getData());
        Properties config = data(api.queryNameserverConfig(addr, T));
        assertEquals("0", config.getProperty("msg_trace.enable"));
        assertEquals("defaultCluster", config.getProperty("cluster_name"));
        List<BrokerClusterInfo> clusters = api.getBrokerCluster(addr, "defaultCluster", T);
        assertEquals("broker-a", clusters.get(0).getBrokerConfigInfo().getBrokerName());
        // The broker's reported port is the server's own port, so one server answers both the name
        // server and broker calls.
        assertEquals(server.getPort(), clusters.get(0).getBrokerConfigInfo().getPort());
        assertEquals(1, clusters.get(0).getBrokerRaftInfoList().get(0).getRaftId());
        assertTrue(api.getBrokerCluster(addr, "otherCluster", T).isEmpty());

        // deleting changes the stand-in, so it runs against one of its own
        StubServer own = new StubServer().start(0);
        try {
            String ownAddr = own.getAddress();
            // An unknown broker name fails with CN_BROKER_NOT_EXIST.
            fails(ResponseCode.CN_BROKER_NOT_EXIST, api.deleteOfflineBrokerList(ownAddr, "defaultCluster", "broker-x", "", T));
            // Removing broker-a empties both the cluster's broker list and the cluster names on
            // this server.
            ok(api.deleteOfflineBrokerList(ownAddr, "defaultCluster", "broker-a", "1", T));
            assertTrue(api.getBrokerCluster(ownAddr, "defaultCluster", T).isEmpty());
            assertEquals(emptyList(), api.fetchClusterName(ownAddr, T).getData());
        } finally {
            // The shared API's connection to this address is closed before the server stops,
            // because the API stays in use for the rest of the class.
            api.closeAddr(own.getAddress());
            own.shutdown();
        }
    }
}
