/*
 * Unit tests of ClientConfig that need no server. They cover name server address parsing and
 * rejection, the clamping and range checks of single setters, loading from htp.* Properties,
 * password masking in toString, and the client id together with config-file content applied
 * through resetClientConfig. assertLoopbackParts resolves each stored part with
 * NettyRemotingClient.string2SocketAddress, so stored addresses are judged by what the transport
 * accepts rather than by exact text.
 */
package com.pelbevia.client.config;

import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.netty.NettyRemotingClient;
import com.pelbevia.client.remoting.netty.ProtocolType;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client settings every producer, consumer and the admin command line start from.
 */
class ClientConfigTest {

    /** Each ";"-separated part of the stored address must be one the transport can connect to. */
    private static void assertLoopbackParts(String stored, int... ports) {
        // The part count must equal the expected port count, so a dropped or merged part fails the
        // test.
        String[] parts = stored.split(";");
        assertEquals(ports.length, parts.length, stored);
        for (int i = 0; i < ports.length; i++) {
            InetSocketAddress a = NettyRemotingClient.string2SocketAddress(parts[i]);
            assertTrue(a.getAddress().isLoopbackAddress(), parts[i]);
            assertEquals(ports[i], a.getPort(), parts[i]);
        }
    }

    @Test
    void nameServerAddressForms() throws Exception {
        ClientConfig cc = new ClientConfig();
        cc.setProtocolType(ProtocolType.UDP);
        cc.setNamesrvAddr("tcp://127.0.0.1:9888");
        assertLoopbackParts(cc.getNamesrvAddr(), 9888);
        assertEquals(ProtocolType.TCP, cc.getProtocolType());

        // The scheme is matched regardless of case, localhost is accepted, and each ";"-separated
        // part keeps its own port.
        cc.setNamesrvAddr("TCP://localhost:9888;tcp://127.0.0.1:9889");
        assertLoopbackParts(cc.getNamesrvAddr(), 9888, 9889);
        // An IPv6 literal in brackets is accepted.
        cc.setNamesrvAddr("tcp://[::1]:9890");
        assertLoopbackParts(cc.getNamesrvAddr(), 9890);

        // Null, empty, a udp scheme, no scheme, no port and a non-numeric port are each rejected.
        for (String bad : new String[]{null, "", "udp://127.0.0.1:9888", "127.0.0.1:9888",
                "tcp://127.0.0.1", "tcp://127.0.0.1:port"}) {
            assertThrows(TLQClientException.class, () -> cc.setNamesrvAddr(bad), bad);
            // After every rejection the previous address, port 9890, is still stored, so a failed
            // set leaves the config unchanged.
            assertLoopbackParts(cc.getNamesrvAddr(), 9890);
        }
    }

    @Test
    void settingRules() throws Exception {
        ClientConfig cc = new ClientConfig();
        // A too-small timeout is not rejected but replaced: 100 is expected to read back as 3000,
        // while 5000 is kept.
        cc.setConnectTimeoutMills(100);
        assertEquals(3000, cc.getConnectTimeoutMills());
        cc.setConnectTimeoutMills(5000);
        assertEquals(5000, cc.getConnectTimeoutMills());

        // 0 is raised to 1, while 6 is kept as given.
        cc.setBrokerRouteReconnectCount(0);
        assertEquals(1, cc.getBrokerRouteReconnectCount().intValue());
        cc.setBrokerRouteReconnectCount(6);
        assertEquals(6, cc.getBrokerRouteReconnectCount().intValue());

        cc.setUserProxy(1);
        // 2 is rejected with IllegalArgumentException, and the earlier value 1 stays.
        assertThrows(IllegalArgumentException.class, () -> cc.setUserProxy(2));
        assertEquals(1, cc.getUserProxy());

        cc.setMaxReconsumeTimes(32);
        // 32 is accepted as the upper bound, and 33 is rejected without changing the stored value.
        assertThrows(IllegalArgumentException.class, () -> cc.setMaxReconsumeTimes(33));
        assertEquals(32, cc.getMaxReconsumeTimes());

        cc.setNamespace("ns1");
        // A namespace containing a space is rejected; the namespace reads back through getDomain.
        assertThrows(TLQClientException.class, () -> cc.setNamespace("bad ns"));
        assertEquals("ns1", cc.getDomain());

        // properties configuration (HTPProducer / HTPPullConsumer constructors)
        Properties props = new Properties();
        props.setProperty("htp.nameserver.addr", "tcp://127.0.0.1:9777");
        props.setProperty("htp.namespace", "ns2");
        // A value of 10 given through properties also ends up as 3000, the same as through the
        // setter.
        props.setProperty("htp.connect.timeout.ms", "10");
        props.setProperty("htp.username", "u1");
        props.setProperty("htp.password", "p1");
        cc.loadConfigHandlers(props);
        assertLoopbackParts(cc.getNamesrvAddr(), 9777);
        assertEquals("ns2", cc.getDomain());
        assertEquals(3000, cc.getConnectTimeoutMills());
        // accountExist turns true once both a username and a password are loaded.
        assertTrue(cc.accountExist());
        // the printed config (logged on a config file change) masks every password
        Properties ssl = new Properties();
        ssl.setProperty("tls.client.keyPassword", "k1");
        cc.setSslProperties(ssl);
        // toString is checked for both the account password and the TLS key password.
        assertFalse(cc.toString().contains("p1") || cc.toString().contains("k1"), cc.toString());

        Properties unknown = new Properties();
        unknown.setProperty("htp.no.such.key", "1");
        // Through properties, both an unknown key and an address without a scheme raise
        // HTPException, unlike the TLQClientException the address setter throws.
        assertThrows(HTPException.class, () -> cc.loadConfigHandlers(unknown));
        Properties badAddr = new Properties();
        badAddr.setProperty("htp.nameserver.addr", "127.0.0.1:9777");
        assertThrows(HTPException.class, () -> cc.loadConfigHandlers(badAddr));
    }

    @Test
    void clientIdAndConfigFileContent() throws Exception {
        ClientConfig a = new ClientConfig();
        ClientConfig b = new ClientConfig();
        // the client-instance key: one instance per IP@id, distinct for separately made configs
        assertEquals(a.getClientIP() + "@" + a.getClientId(), a.buildMQClientId());
        assertNotEquals(a.buildMQClientId(), b.buildMQClientId());

        ClientConfigContent content = new ClientConfigContent();
        content.setConfigMode("0");
        content.setUpdateTime(10);
        content.setManagerAddress("tcp://127.0.0.1:9666");
        content.setMessageRepeatSendCount(5);
        content.setManagerReconnectCount(6);
        content.setBrokerReconnectCount(7);
        content.setClientID("fileClientId");
        String idBefore = a.getClientId();
        // With configMode "0" the content is not applied: the client id stays and the heartbeat
        // interval keeps its default of 45000.
        a.resetClientConfig(content);
        assertEquals(idBefore, a.getClientId());
        assertEquals(45000, a.getHeartbeatWorkInterval());

        content.setConfigMode("1");
        a.resetClientConfig(content);
        // With configMode "1" every field is applied: updateTime 10 becomes 10000 ms, and clientID
        // replaces the id used in buildMQClientId.
        assertEquals(10000, a.getHeartbeatWorkInterval());
        assertLoopbackParts(a.getNamesrvAddr(), 9666);
        assertEquals(5, a.getRetryTimesWhenSendFailed());
        assertEquals(6, a.getManagerReconnectCount().intValue());
        assertEquals(7, a.getBrokerReconnectCount().intValue());
        assertEquals(a.getClientIP() + "@fileClientId", a.buildMQClientId());
    }
}
