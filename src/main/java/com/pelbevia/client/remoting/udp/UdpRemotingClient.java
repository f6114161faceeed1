/*
 * Overrides only the one-way call and shutdown of the TCP client. A single datagram channel is
 * bound lazily on its own one-thread event loop, shared by every one-way call and rebuilt when
 * found closed. The RPC hooks run before and after each send, and shutdown releases the UDP side
 * before the inherited TCP side.
 */
package com.pelbevia.client.remoting.udp;

import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.NettyRemotingClient;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.DefaultThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * Sends one-way commands as UDP datagrams, one encoded frame per datagram, to the host and port of
 * the address. Every other call (sync, async, connections) goes over TCP as in NettyRemotingClient.
 */
public class UdpRemotingClient extends NettyRemotingClient {
    private static final Logger log = LoggerFactory.getLogger(UdpRemotingClient.class);

    /**
     * One selector thread serves the datagram channel, and the daemon flag of the thread factory
     * keeps that thread from holding the JVM open.
     */
    private final EventLoopGroup udpGroup = new NioEventLoopGroup(1, new DefaultThreadFactory("UdpClientSelector", true));
    /**
     * Null until the first one-way call; read and replaced only under the instance lock, here and
     * in shutdown.
     */
    private Channel datagramChannel;

    public UdpRemotingClient(final NettyClientConfig nettyClientConfig) {
        super(nettyClientConfig);
    }

    /**
     * Synchronized so that concurrent senders bind at most one channel; an open channel is reused,
     * and a closed one is replaced by a fresh one on an ephemeral local port chosen by bind(0).
     */
    private synchronized Channel getDatagramChannel() throws InterruptedException, RemotingConnectException {
        if (datagramChannel == null || !datagramChannel.isOpen()) {
            // The handler is a plain pass-through adapter, so nothing here reads datagrams that
            // arrive on this channel.
            ChannelFuture future = new Bootstrap().group(udpGroup)
                    .channel(NioDatagramChannel.class)
                    .handler(new ChannelInboundHandlerAdapter())
                    .bind(0)
                    .sync();
            if (!future.isSuccess()) {
                throw new RemotingConnectException("udp", future.cause());
            }
            datagramChannel = future.channel();
        }
        return datagramChannel;
    }

    @Override
    public void invokeOneway(String addr, RemotingCommand request, long timeoutMillis)
            throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException,
            RemotingTimeoutException, RemotingSendRequestException {
        doBeforeRpcHooks(addr, request);
        // Marked before encode() so that the one-way mark is part of the bytes sent.
        request.markOnewayRPC();
        // The whole encoded command becomes a single datagram, so it must fit the datagram size
        // the path allows; the address string is turned into the destination socket address.
        DatagramPacket packet = new DatagramPacket(Unpooled.wrappedBuffer(request.encode()), string2SocketAddress(addr));
        ChannelFuture future = getDatagramChannel().writeAndFlush(packet);
        // The wait covers only the local write, and success means the datagram left the socket,
        // not that the peer received it; with timeoutMillis 3000 and the write still pending after
        // 3 s, a timeout is thrown and the after-hooks never run.
        if (!future.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            throw new RemotingTimeoutException(addr, timeoutMillis);
        }
        if (!future.isSuccess()) {
            log.warn("udp send to {} failed", addr, future.cause());
            throw new RemotingSendRequestException(addr, future.cause());
        }
        // The after-hooks get null as the response, since a one-way call has none, and run only
        // after a successful write.
        doAfterRpcHooks(addr, request, null);
    }

    @Override
    public void shutdown(long awaitTime) {
        // Closed under the same lock getDatagramChannel takes, so no send is binding a channel at
        // this moment.
        synchronized (this) {
            if (datagramChannel != null) {
                datagramChannel.close();
            }
        }
        // A quiet period of 0 lets the loop stop at once; the timeout is awaitTime but at least
        // 100 ms, so awaitTime 20 gives 100.
        udpGroup.shutdownGracefully(0, Math.max(awaitTime, 100), TimeUnit.MILLISECONDS);
        super.shutdown(awaitTime);
    }
}
