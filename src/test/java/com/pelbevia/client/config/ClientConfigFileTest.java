/*
 * Checks that a pull consumer applies its config file at start and re-applies it after a change
 * only when the file's configMode is 1, using the in-memory server started by StandInTestBase. Two
 * consumers run side by side, one given a configMode 0 file and one given a configMode 1 file.
 * Each is compared through a describe string of six settings: before start, after start, and after
 * both files are rewritten. The wait for the reload polls until the expected string appears, so
 * the test ends as soon as the new values show up.
 */
package com.pelbevia.client.config;

import com.pelbevia.client.StandInTestBase;
import com.pelbevia.client.htp.consumer.HTPPullConsumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The client config file given with setConfigPath is applied at start (configMode 1) and re-applied
 * when it changes while the client runs; with configMode 0 it is ignored.
 */
class ClientConfigFileTest extends StandInTestBase {

    @TempDir
    Path dir;

    @Test
    void fileIsAppliedAtStartAndReloadedOnChangeOnlyInConfigMode1() throws Exception {
        // The configMode 0 file carries values that differ from the defaults, so applying it by
        // mistake would visibly change describe(off).
        Path offFile = write(dir.resolve("off.conf.xml"), 0, 30, addr, 7, 8, 9, "CfgOffStart");
        // updateTime 50 is expected back as heartbeat interval 50000, so the file gives seconds
        // and the config keeps milliseconds; messageRepeatSendCount is expected as
        // retryTimesWhenSendFailed.
        Path onFile = write(dir.resolve("tlqcli.conf.xml"), 1, 50, addr, 3, 4, 5, "CfgOnStart");
        // Started first, so its file checks come just before the other consumer's.
        HTPPullConsumer off = new HTPPullConsumer(addr);
        // Its own address is a dead port; the file's address replaces it.
        HTPPullConsumer on = new HTPPullConsumer("tcp://127.0.0.1:1");
        try {
            off.setConfigPath(offFile.toString());
            // Taken after setConfigPath and before start, so the equality after start shows that
            // starting ignored the mode 0 file.
            String offBefore = describe(off);
            off.start();
            assertEquals(offBefore, describe(off));

            on.setConfigPath(onFile.toString());
            on.start();
            // The expected address goes through ClientConfig.setNamesrvAddr because the stored
            // form can differ from the text written into the file.
            String expectedAddr = describe(addr);
            assertEquals(expectedAddr + "|50000|3|4|5|CfgOnStart", describe(on));

            // Both files are rewritten, but only the mode 1 values must appear, with 61 seconds
            // expected as 61000.
            write(offFile, 0, 31, addr, 17, 18, 19, "CfgOffChanged");
            write(onFile, 1, 61, addr, 13, 14, 15, "CfgOnChanged");
            String expected = expectedAddr + "|61000|13|14|15|CfgOnChanged";
            // The reload is bounded to 12 seconds and observed by polling every 100 ms.
            long deadline = System.currentTimeMillis() + 12000;
            while (!expected.equals(describe(on)) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(expected, describe(on));
            // Checked only after the mode 1 reload was seen, so the mode 0 consumer had at least
            // as long to pick up its own change.
            assertEquals(offBefore, describe(off));
        } finally {
            on.shutdown();
            off.shutdown();
        }
    }

    private static String describe(ClientConfig c) {
        return c.getNamesrvAddr() + "|" + c.getHeartbeatWorkInterval() + "|" + c.getRetryTimesWhenSendFailed() + "|"
                + c.getManagerReconnectCount() + "|" + c.getBrokerReconnectCount() + "|" + c.getClientId();
    }

    /** The name server address as the client keeps it. */
    private static String describe(String nameServer) {
        // A fresh ClientConfig turns the text into the same stored form that the consumer keeps.
        ClientConfig c = new ClientConfig();
        c.setNamesrvAddr(nameServer);
        return c.getNamesrvAddr();
    }

    private static Path write(Path file, int configMode, int updateTime, String managerAddress, int repeatSendCount,
                              int managerReconnectCount, int brokerReconnectCount, String clientId) throws Exception {
        // managerAddress feeds the name server address and clientID feeds the client id, as the
        // expected describe strings show.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tlqcli>\n    <client>\n"
                + "        <configMode>" + configMode + "</configMode>\n"
                + "        <updateTime>" + updateTime + "</updateTime>\n"
                + "        <managerAddress>" + managerAddress + "</managerAddress>\n"
                + "        <messageRepeatSendCount>" + repeatSendCount + "</messageRepeatSendCount>\n"
                + "        <managerReconnectCount>" + managerReconnectCount + "</managerReconnectCount>\n"
                + "        <brokerReconnectCount>" + brokerReconnectCount + "</brokerReconnectCount>\n"
                + "        <clientID>" + clientId + "</clientID>\n"
                + "    </client>\n</tlqcli>\n";
        Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
