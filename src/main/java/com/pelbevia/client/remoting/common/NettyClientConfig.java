/*
 * Settings read by the TCP and UDP remoting clients, each with a default given at field
 * initialization. Only protocolType has a setter, so every other value stays at its default for
 * the life of the instance.
 */
package com.pelbevia.client.remoting.common;

import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.tls.TlsSystemConfig;

/**
 * Settings of the remoting clients (TCP and UDP).
 */
public class NettyClientConfig {
    private ProtocolType protocolType = ProtocolType.TCP;
    private int clientWorkerThreads = 4;
    /**
     * Defaults to the processor count the JVM reports when this object is created.
     */
    private int clientCallbackExecutorThreads = Runtime.getRuntime().availableProcessors();
    /**
     * Most one-way requests in flight at once.
     */
    private int clientOnewaySemaphoreValue = 65535;
    /**
     * Most asynchronous requests in flight at once.
     */
    private int clientAsyncSemaphoreValue = 65535;
    /**
     * Connect timeout in milliseconds, 3 seconds by default.
     */
    private int connectTimeoutMillis = 3000;
    /**
     * A channel with no reads or writes for this long is closed.
     */
    private int clientChannelMaxIdleTimeSeconds = 120;
    /**
     * Socket send and receive buffer sizes, both 65535 by default.
     */
    private int clientSocketSndBufSize = 65535;
    private int clientSocketRcvBufSize = 65535;
    /**
     * Copied from TlsSystemConfig.tlsEnable when the object is built, so a later change to that
     * flag does not reach configs that already exist.
     */
    private boolean useTLS = TlsSystemConfig.tlsEnable;

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public int getClientWorkerThreads() {
        return clientWorkerThreads;
    }

    public int getClientCallbackExecutorThreads() {
        return clientCallbackExecutorThreads;
    }

    public int getClientOnewaySemaphoreValue() {
        return clientOnewaySemaphoreValue;
    }

    public int getClientAsyncSemaphoreValue() {
        return clientAsyncSemaphoreValue;
    }

    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public int getClientChannelMaxIdleTimeSeconds() {
        return clientChannelMaxIdleTimeSeconds;
    }

    public int getClientSocketSndBufSize() {
        return clientSocketSndBufSize;
    }

    public int getClientSocketRcvBufSize() {
        return clientSocketRcvBufSize;
    }

    public boolean isUseTLS() {
        return useTLS;
    }
}
