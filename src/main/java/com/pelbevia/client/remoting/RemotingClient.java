package com.pelbevia.client.remoting;

import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.NettyRequestProcessor;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.channel.Channel;

/**
 * Sends commands to name servers and brokers. Addresses are "tcp://host:port" or "host:port".
 */
public interface RemotingClient {
    void start();

    void shutdown();

    void shutdown(long awaitTime);

    void registerRPCHook(RPCHook rpcHook);

    /** A processor for commands of this type that the server sends to the client. */
    void registerProcessor(int requestCode, NettyRequestProcessor processor);

    /**
     * Reuses or opens the channel for addr; a failure to connect shows up as
     * RemotingConnectException.
     */
    Channel getAndCreateConnection(String addr) throws InterruptedException, RemotingConnectException;

    /**
     * Blocks up to timeoutMillis for the response.
     */
    RemotingCommand invokeSync(String addr, RemotingCommand request, long timeoutMillis)
            throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException;

    /**
     * invokeCallback gets the outcome through a ResponseFuture, not from this call's return.
     */
    void invokeAsync(String addr, RemotingCommand request, long timeoutMillis, InvokeCallback invokeCallback)
            throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException,
            RemotingTimeoutException, RemotingSendRequestException;

    /**
     * No response is awaited, so the RPC hooks see a null response.
     */
    void invokeOneway(String addr, RemotingCommand request, long timeoutMillis)
            throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException,
            RemotingTimeoutException, RemotingSendRequestException;

    /**
     * addr takes the same form as in the invoke calls.
     */
    void closeChannel(String addr);

    /** Async requests sent and not yet answered, failed or timed out. */
    int getInFlightAsyncRequestsNum();

    /** The limit on in-flight async requests. */
    int getMaxInFlightAsyncRequestsNum();

    /** Sync and async requests waiting for their response. */
    int getInFlightRequestsNum();
}
