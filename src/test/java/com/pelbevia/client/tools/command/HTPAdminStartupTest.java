/*
 * Drives the admin command line in-process through HTPAdminStartup.main0 against the StubServer of
 * StandInTestBase (addr, server), capturing all it prints and matching it by substring or regex.
 * Commands cover broker and client queries, group filter rules, broker config, link checks, error
 * lookup, cluster state and a polling resource monitor. Apart from the unknown command, every
 * command checked here exits with 0 even when it fails, so failures show only in the printed text.
 * Some tests first create a namespace and topics or run a producer so the output has rows to
 * match.
 */
package com.pelbevia.client.tools.command;

import com.pelbevia.client.StandInTestBase;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.htp.producer.HTPProducer;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.stubs.StubServer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The admin command line run through HTPAdminStartup.main0 against the stand-in.
 */
public class HTPAdminStartupTest extends StandInTestBase {

    /**
     * Shared by run, countRows and the polling test; each resets it before use, so the text read
     * afterwards covers only the latest command.
     */
    private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    /** Runs one command, asserts its exit status and returns what it printed (stdout and stderr). */
    private static synchronized String run(int expectedStatus, String... args) {
        // The real streams are kept so the finally block restores them even if main0 throws;
        // otherwise later tests would print into the buffer.
        PrintStream out = System.out;
        PrintStream err = System.err;
        captured.reset();
        // Autoflush so printed text reaches the buffer before it is read.
        PrintStream ps = new PrintStream(captured, true);
        System.setOut(ps);
        System.setErr(ps);
        int status;
        try {
            status = HTPAdminStartup.main0(args, null);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String text = new String(captured.toByteArray(), StandardCharsets.UTF_8);
        // The printed text is the assertion message, so a wrong status shows what the command
        // said.
        assertEquals(expectedStatus, status, text);
        return text;
    }

    /**
     * Creates the namespace (zone) and topics with a separate client API, 3000 ms per call;
     * shutdown sits in finally so it runs even when an assertion fails.
     */
    private static void createTopics(String namespace, String... topics) throws Exception {
        TLQClientAPIImpl api = new TLQClientAPIImpl(new NettyClientConfig(), new ClientConfig());
        api.start();
        try {
            assertTrue(api.createZone(addr, namespace, 3000).isSuccess());
            for (String topic : topics) {
                assertTrue(api.createTopic(addr, topic, namespace, 3000).isSuccess());
            }
        } finally {
            api.shutdown();
        }
    }

    @Test
    void unknownCommandListsTheCommands() {
        // The only case here with exit status 1; the list of known commands is checked through two
        // of its names.
        String out = run(1, "noSuchCommand");
        assertTrue(out.contains("The command [noSuchCommand] not exist."), out);
        assertTrue(out.contains("queryBrokers") && out.contains("updateBrokerConfig"), out);
    }

    @Test
    void queryBrokers() {
        String out = run(0, "queryBrokers", "-n", addr);
        assertTrue(out.contains("#Broker_name"), out);
        // A row is name, cluster, host, port and state separated by whitespace; the port is the
        // StubServer's own.
        assertTrue(Pattern.compile("broker-a\\s+defaultCluster\\s+127\\.0\\.0\\.1\\s+" + server.getPort()
                + "\\s+online").matcher(out).find(), out);
        out = run(0, "queryBrokers", "-n", addr, "-c", "defaultCluster");
        assertTrue(out.contains("broker-a"), out);
        // A cluster with no broker prints a message instead of the header row.
        out = run(0, "queryBrokers", "-n", addr, "-c", "noCluster");
        assertTrue(out.contains("clusterName:[noCluster],no broker"), out);
        assertFalse(out.contains("#Broker_name"), out);
    }

    @Test
    void queryClientShowsConnectedProducer() throws Exception {
        createTopics("cliNs", "cliTopic");
        HTPProducer producer = new HTPProducer(addr, "defaultCluster", "cliNs", "cliProducerGroup");
        producer.start();
        try {
            // The send makes the producer connect to the broker, so queryClient has a row for its
            // group.
            producer.send(new Message("cliTopic", "hi".getBytes(StandardCharsets.UTF_8)));
            String out = run(0, "queryClient", "-n", addr);
            Matcher counts = Pattern.compile("brokerAddr:\\[" + Pattern.quote(addr)
                    + "\\s*\\], socketConnNum:\\[(\\d+)\\], accountNum:\\[\\d+\\]").matcher(out);
            assertTrue(counts.find(), out);
            assertTrue(Integer.parseInt(counts.group(1)) >= 2, out); // the producer's and the admin's sockets
            assertTrue(Pattern.compile("127\\.0\\.0\\.1\\s+\\d+\\s+cliProducerGroup\\s.*producer").matcher(out).find(), out);

            // An unknown client id still prints the header but no row.
            out = run(0, "queryClient", "-n", addr, "-b", addr, "-i", "noSuchClientId");
            assertTrue(out.contains("#ClientId"), out);
            assertFalse(out.contains("cliProducerGroup"), out);

            out = run(0, "queryClient", "-n", addr, "-b", "tcp://127.0.0.1:1");
            assertTrue(out.contains("queryClient from tcp://127.0.0.1:1 fail.errorMsg:-b brokerAddr not exist in nameSrv!"), out);
        } finally {
            producer.shutdown();
        }
    }

    @Test
    void groupFilterRuleCreateListDelete() {
        // With no -b the rule goes to the broker found through the name server, which is addr
        // itself since the StubServer serves both roles.
        String out = run(0, "createGroupFilterRule", "-n", addr, "-g", "tagGroup", "-f", "TagA||TagB");
        assertTrue(out.contains("groupName:[tagGroup], filterRule:[TagA||TagB] from broker [" + addr + "] success."), out);

        out = run(0, "queryGroupFilterRules", "-n", addr, "-b", addr, "-g", "tagGroup");
        // The bars of the rule are escaped because | is regex alternation.
        assertTrue(Pattern.compile("tagGroup\\s+TagA\\|\\|TagB\\s+" + Pattern.quote(addr)).matcher(out).find(), out);

        out = run(0, "delGroupFilterRule", "-n", addr, "-g", "tagGroup");
        assertTrue(out.contains("groupName:[tagGroup] from broker [" + addr + "] success."), out);

        out = run(0, "queryGroupFilterRules", "-n", addr);
        assertTrue(out.contains("#GroupName"), out);
        assertFalse(out.contains("tagGroup"), out);

        // a blank rule is refused before sending; a -b naming no broker is reported
        out = run(0, "createGroupFilterRule", "-n", addr, "-g", "tagGroup2", "-f", "||");
        // "||" holds only separators, so the rule counts as empty and is refused before sending.
        assertTrue(out.contains("fail.") && out.contains("cannot be empty"), out);
        out = run(0, "queryGroupFilterRules", "-n", addr, "-g", "tagGroup2");
        assertFalse(out.contains("tagGroup2 "), out);
        out = run(0, "delGroupFilterRule", "-n", addr, "-b", "tcp://127.0.0.1:1", "-g", "tagGroup");
        assertTrue(out.contains("-b brokerAddr not exist in nameSrv!"), out);
    }

    @Test
    void queryLicenseIsRefused() {
        String out = run(0, "queryLicense", "-n", addr);
        // The StubServer refuses the license query; the command prints the failure and no licence
        // info.
        assertTrue(out.contains("query license information from " + addr + " fail.msg:"), out);
        assertFalse(out.contains("LicenseInfo from nameSrv"), out);
    }

    @Test
    void checkLinkStatus() throws Exception {
        String out = run(0, "checkLinkStatus", "-a", addr);
        assertTrue(out.contains("Check that the [" + addr + "] is connected"), out);
        int closedPort;
        // Binding port 0 gets a free port and closing it at once leaves nothing listening there,
        // so the check reports it not reachable.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String closed = "tcp://127.0.0.1:" + closedPort;
        out = run(0, "checkLinkStatus", "-a", closed);
        assertTrue(out.contains("Check that the [" + closed + "] is not reachable"), out);
    }

    @Test
    void deleteOfflineBroker() throws Exception {
        // A separate StubServer, so removing its broker leaves the shared server used by other
        // tests untouched.
        StubServer other = new StubServer().start(0);
        try {
            String otherAddr = other.getAddress();
            String out = run(0, "deleteOfflineBroker", "-n", otherAddr, "-c", "noCluster");
            // With only -c, broker name and id print as [null] and the delete fails; broker-a is
            // still listed afterwards.
            assertTrue(out.contains("delete the offline broker [noCluster],[null],[null] from " + otherAddr + " fail.msg:"), out);
            assertTrue(run(0, "queryBrokers", "-n", otherAddr).contains("broker-a"));

            // Cluster, broker name and -r given: the delete succeeds and the name server then
            // lists no broker.
            out = run(0, "deleteOfflineBroker", "-n", otherAddr, "-c", "defaultCluster", "-b", "broker-a", "-r", "1");
            assertTrue(out.contains("delete the offline broker [defaultCluster],[broker-a],[1] from " + otherAddr + " success."), out);
            out = run(0, "queryBrokers", "-n", otherAddr);
            assertTrue(out.contains("nameserver:[" + otherAddr + "],no broker"), out);
        } finally {
            other.shutdown();
        }
    }

    @Test
    void queryBrokerConfigSorted() {
        String out = run(0, "queryBrokerConfig", "-n", addr, "-b", addr);
        assertTrue(out.contains("============Master: " + addr + "============"), out);
        List<String> keys = new ArrayList<String>();
        // Config lines read "key =  value" with two spaces after '='; (?m) makes ^ match at every
        // line, so each key is captured in printed order.
        Matcher m = Pattern.compile("(?m)^(\\S+)\\s+=  ").matcher(out);
        while (m.find()) {
            keys.add(m.group(1));
        }
        // More than five keys, so the order check cannot pass trivially on a near-empty list.
        assertTrue(keys.contains("system.log_level") && keys.size() > 5, out);
        List<String> sorted = new ArrayList<String>(keys);
        java.util.Collections.sort(sorted);
        // Equal to a sorted copy proves the keys print in natural String order.
        assertEquals(sorted, keys);

        out = run(0, "queryBrokerConfig", "-n", addr, "-b", "tcp://127.0.0.1:1");
        assertTrue(out.contains("getBrokerConfig to tcp://127.0.0.1:1 fail.errorMsg:-b brokerAddr not exist in nameSrv!"), out);
    }

    @Test
    void queryError() {
        // A known number prints the number and both localized texts; an unknown one prints "not
        // exist".
        String out = run(0, "queryError", "-e", "1007");
        assertTrue(out.contains("errorNo:[ 1007 ]"), out);
        assertTrue(out.contains("infoZhCN:[ 名字服务：broker不存在 ]"), out);
        assertTrue(out.contains("infoEnUS:[ name server: broker not exist ]"), out);
        out = run(0, "queryError", "-e", "987654");
        assertTrue(out.contains("system errorNo[ 987654 ] not exist."), out);
    }

    @Test
    void queryClusterStateCountsMessages() throws Exception {
        createTopics("stateNs", "stateTopic", "emptyTopic");
        HTPProducer producer = new HTPProducer(addr, "stateNs");
        producer.start();
        try {
            for (int i = 0; i < 3; i++) {
                producer.send(new Message("stateTopic", ("m" + i).getBytes(StandardCharsets.UTF_8)));
            }
        } finally {
            producer.shutdown();
        }
        String out = run(0, "queryClusterState", "-n", addr);
        assertTrue(out.contains("#Namespace"), out);
        // The trailing \s makes the count match as a whole number, so 3 sent messages must show as
        // exactly 3, not e.g. 30; the topic never sent to shows 0.
        assertTrue(Pattern.compile("stateNs\\s+stateTopic\\s+3\\s").matcher(out).find(), out);
        assertTrue(Pattern.compile("stateNs\\s+emptyTopic\\s+0\\s").matcher(out).find(), out);

        out = run(0, "queryClusterState", "-n", addr, "-b", "tcp://127.0.0.1:1");
        assertTrue(out.contains("query namespace to tcp://127.0.0.1:1 fail.errorMsg:-b brokerAddr not exist in nameserver!"), out);
    }

    @Test
    void serverPhyResourcePollsUntilInterrupted() throws Exception {
        // rows carry this process's real pid and start time (the stand-in runs in-process)
        String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        long startTime = ManagementFactory.getRuntimeMXBean().getStartTime();
        // One match per reported row of this process: name, pid, start time, then a number; two
        // matches mean at least two polling rounds at -t 1.
        final Pattern row = Pattern.compile("(?m)^\\S+\\s+" + pid + "\\s+" + startTime + "\\s+\\d+\\s");
        // Stays -1 if main0 never returns, so the status check below fails.
        final AtomicInteger status = new AtomicInteger(-1);
        PrintStream out = System.out;
        captured.reset();
        // Only stdout is redirected; main0 writes from the poller thread while this thread reads
        // the buffer through countRows.
        System.setOut(new PrintStream(captured, true));
        String text;
        try {
            // main0 runs on its own thread because it keeps polling until interrupted.
            Thread poller = new Thread(() -> status.set(
                    HTPAdminStartup.main0(new String[]{"serverPhyResource", "-n", addr, "-b", addr, "-t", "1"}, null)));
            poller.start();
            // Waits up to 10 s for two rows, checking every 50 ms.
            long deadline = System.currentTimeMillis() + 10000;
            while (countRows(row) < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // the loop only ends on an interrupt (Ctrl+C) or a failed remote call
            poller.interrupt();
            // Joins with a timeout so a poller that ignores the interrupt fails assertFalse
            // instead of hanging the test.
            poller.join(5000);
            text = new String(captured.toByteArray(), StandardCharsets.UTF_8);
            assertFalse(poller.isAlive(), text);
        } finally {
            System.setOut(out);
        }
        assertEquals(0, status.get(), text);
        assertTrue(text.contains("Broker Address: " + addr) && text.contains("#ProcName"), text);
        assertTrue(countRows(row) >= 2, text);
        assertTrue(text.contains("Monitoring interrupted. Exiting..."), text);

        // -t 0 is rejected before any polling: a message, status 0, no header.
        text = run(0, "serverPhyResource", "-n", addr, "-b", addr, "-t", "0");
        assertTrue(text.contains("'-t' data must be greater than 0."), text);
        assertFalse(text.contains("#ProcName"), text);
    }

    /**
     * Re-reads the whole buffer each call because the poller keeps appending to it.
     */
    private static int countRows(Pattern row) {
        Matcher m = row.matcher(new String(captured.toByteArray(), StandardCharsets.UTF_8));
        int n = 0;
        while (m.find()) {
            n++;
        }
        return n;
    }

    @Test
    void updateBrokerConfig() {
        String out = run(0, "updateBrokerConfig", "-n", addr, "-b", addr, "-k", "system.log_level", "-v", "debug");
        assertTrue(out.contains("update broker config success, " + addr), out);
        // Reading the config back proves the new value was stored, not only reported.
        out = run(0, "queryBrokerConfig", "-n", addr, "-b", addr);
        assertTrue(Pattern.compile("(?m)^system\\.log_level\\s+=  debug$").matcher(out).find(), out);

        // An unknown key fails; with no -b the broker comes from the name server.
        out = run(0, "updateBrokerConfig", "-n", addr, "-k", "system.no_such_key", "-v", "1");
        assertTrue(out.contains("update broker config fail,msg:"), out);
        // A cluster with no broker updates nothing; the query after it still shows debug, so
        // neither failing update changed the value.
        out = run(0, "updateBrokerConfig", "-n", addr, "-c", "noCluster", "-k", "system.log_level", "-v", "warn");
        assertTrue(out.contains("clusterName:[noCluster],no broker"), out);
        out = run(0, "queryBrokerConfig", "-n", addr, "-b", addr);
        assertTrue(Pattern.compile("(?m)^system\\.log_level\\s+=  debug$").matcher(out).find(), out);
    }
}
