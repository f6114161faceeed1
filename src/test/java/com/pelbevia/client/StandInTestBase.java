package com.pelbevia.client;

import com.pelbevia.stubs.StubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the in-memory name server and broker stand-in on a free port of 127.0.0.1 for the test class.
 */
public abstract class StandInTestBase {

    protected static StubServer server;

    /** The stand-in's address in the client's own form, tcp://127.0.0.1:PORT. */
    protected static String addr;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, so test classes never depend on a fixed one.
        server = new StubServer().start(0);
        addr = server.getAddress();
    }

    @AfterAll
    static void stopStandIn() {
        server.shutdown();
    }
}
