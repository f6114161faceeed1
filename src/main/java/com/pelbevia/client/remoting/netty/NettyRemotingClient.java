/*
 * Connects to servers by address and exchanges RemotingCommands over cached channels. Each
 * outgoing call runs the before hooks, gets or makes the channel for the address, then writes.
 * Sync and async calls park a ResponseFuture in responseTable under the request's opaque, and the
 * inbound handler takes it out when a response with that opaque arrives. Async calls hold a
 * semaphoreAsync permit until their callback has run, and one-way sends hold a semaphoreOneway
 * permit until their write completes. start() must be called for the scanner that fails overdue
 * async calls; commands the server sends are handed to processors chosen by command type, on the
 * public executor.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.InvokeCallback;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.ResponseFuture;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.tls.TlsSystemConfig;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.DefaultThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Netty 4 NIO client: one channel per address, made on demand; sync, async and one-way calls
 * matched to their responses by opaque; a scanner that fails timed-out async calls; RPC hooks
 * around each call; processors for commands the server sends.
 */
public class NettyRemotingClient implements RemotingClient {
    private static final Logger log = LoggerFactory.getLogger(NettyRemotingClient.class);

    private final NettyClientConfig nettyClientConfig;
    private final EventLoopGroup eventLoopGroup;
    private final Bootstrap bootstrap = new Bootstrap();
    private final ExecutorService publicExecutor;
    private final ScheduledExecutorService scanExecutor;
    private final Object lockChannelTables = new Object();
    private final ConcurrentHashMap<String, Channel> channelTables = new ConcurrentHashMap<>();
    /**
     * Sync and async calls in flight, keyed by opaque. For async calls, whichever of the response
     * handler, the write-failure listener or the scanner removes the entry first is the one that
     * completes it, so each callback runs once.
     */
    private final ConcurrentHashMap<Integer, ResponseFuture> responseTable = new ConcurrentHashMap<>(256);
    /**
     * Keyed by the command type of server-sent commands; registering the same code again replaces
     * the earlier processor.
     */
    private final ConcurrentHashMap<Integer, NettyRequestProcessor> processorTable = new ConcurrentHashMap<>();
    /**
     * Run in registration order before every call; the after hooks run only for sync and one-way
     * calls.
     */
    private final List<RPCHook> rpcHooks = new ArrayList<>();
    /**
     * Passed to each async ResponseFuture, which gives the permit back on release();
     * getInFlightAsyncRequestsNum is derived from its free permits.
     */
    private final Semaphore semaphoreAsync;
    private final Semaphore semaphoreOneway;

    public NettyRemotingClient(final NettyClientConfig nettyClientConfig) {
        this.nettyClientConfig = nettyClientConfig;
        // Fair semaphores hand permits to waiting callers in arrival order.
        this.semaphoreAsync = new Semaphore(nettyClientConfig.getClientAsyncSemaphoreValue(), true);
        this.semaphoreOneway = new Semaphore(nettyClientConfig.getClientOnewaySemaphoreValue(), true);
        // Math.max(1, ...) keeps the pool and event loop valid when the config gives zero or less;
        // the threads are daemons, so they do not keep the JVM alive.
        this.publicExecutor = Executors.newFixedThreadPool(Math.max(1, nettyClientConfig.getClientCallbackExecutorThreads()),
                new DefaultThreadFactory("NettyClientPublicExecutor", true));
        this.scanExecutor = Executors.newSingleThreadScheduledExecutor(new DefaultThreadFactory("NettyClientScan", true));
        this.eventLoopGroup = new NioEventLoopGroup(Math.max(1, nettyClientConfig.getClientWorkerThreads()),
                new DefaultThreadFactory("NettyClientSelector", true));
        // Built once; each new channel gets its own SSL handler from this context.
        final SslContext sslContext = nettyClientConfig.isUseTLS() ? buildSslContext() : null;
        // Socket keep-alive is off; dead or unused channels are instead closed by the
        // IdleStateHandler below.
        this.bootstrap.group(eventLoopGroup)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_KEEPALIVE, false)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, nettyClientConfig.getConnectTimeoutMillis())
                .option(ChannelOption.SO_SNDBUF, nettyClientConfig.getClientSocketSndBufSize())
                .option(ChannelOption.SO_RCVBUF, nettyClientConfig.getClientSocketRcvBufSize())
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ChannelPipeline pipeline = ch.pipeline();
                        if (sslContext != null) {
                            // Put first in the pipeline so that bytes from the encoder are
                            // encrypted last and the decoder reads plaintext.
                            pipeline.addLast(sslContext.newHandler(ch.alloc()));
                        }
                        // The IdleStateHandler fires an all-idle event after that many seconds
                        // with no read or write, and NettyClientHandler then closes the channel; a
                        // value of 0 turns the check off.
                        pipeline.addLast(new NettyEncoder(), new NettyDecoder(),
                                new IdleStateHandler(0, 0, nettyClientConfig.getClientChannelMaxIdleTimeSeconds()),
                                new NettyClientHandler());
                    }
                });
    }

    /** TLS settings come from TlsSystemConfig; no certificate is made here. */
    private static SslContext buildSslContext() {
        // A trust cert path takes precedence over test mode; with neither set the JDK's default
        // trust applies. A client key is used only when both the cert and the key path are set.
        // Any failure becomes an IllegalStateException, so the constructor fails.
        try {
            SslContextBuilder builder = SslContextBuilder.forClient();
            if (TlsSystemConfig.tlsClientTrustCertPath != null) {
                builder.trustManager(new File(TlsSystemConfig.tlsClientTrustCertPath));
            } else if (TlsSystemConfig.tlsTestModeEnable) {
                builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
            }
            if (TlsSystemConfig.tlsClientCertPath != null && TlsSystemConfig.tlsClientKeyPath != null) {
                builder.keyManager(new File(TlsSystemConfig.tlsClientCertPath), new File(TlsSystemConfig.tlsClientKeyPath),
                        TlsSystemConfig.tlsClientKeyPassword);
            }
            return builder.build();
        } catch (Exception e) {
            throw new IllegalStateException("cannot set up TLS", e);
        }
    }

    @Override
    public void start() {
        // First scan 3 s after start, then every second; the catch matters because an exception
        // escaping a scheduleAtFixedRate task would cancel all later runs.
        scanExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    scanResponseTable();
                } catch (Throwable e) {
                    log.error("scanResponseTable failed", e);
                }
            }
        }, 3000, 1000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void shutdown() {
        // Shuts down without waiting for executors to finish.
        shutdown(0);
    }

    @Override
    public void shutdown(long awaitTime) {
        // The scanner is stopped first, so no timeouts are fired during teardown.
        scanExecutor.shutdownNow();
        for (Channel channel : channelTables.values()) {
            channel.close();
        }
        channelTables.clear();
        // No quiet period, and at least 100 ms for the event loops to finish.
        eventLoopGroup.shutdownGracefully(0, Math.max(awaitTime, 100), TimeUnit.MILLISECONDS);
        publicExecutor.shutdown();
        // Waits only when awaitTime > 0, and each of the two waits can take up to awaitTime.
        if (awaitTime > 0) {
            try {
                publicExecutor.awaitTermination(awaitTime, TimeUnit.MILLISECONDS);
                eventLoopGroup.awaitTermination(awaitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitTermination cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void registerRPCHook(RPCHook rpcHook) {
        // Null and already-registered hooks (compared by equals) are ignored.
        if (rpcHook != null && !rpcHooks.contains(rpcHook)) {
            rpcHooks.add(rpcHook);
        }
    }

    @Override
    public void registerProcessor(int requestCode, NettyRequestProcessor processor) {
        processorTable.put(requestCode, processor);
    }

    public void doBeforeRpcHooks(String addr, RemotingCommand request) {
        for (RPCHook rpcHook : rpcHooks) {
            rpcHook.doBeforeRequest(addr, request);
        }
    }

    public void doAfterRpcHooks(String addr, RemotingCommand request, RemotingCommand response) {
        for (RPCHook rpcHook : rpcHooks) {
            rpcHook.doAfterResponse(addr, request, response);
        }
    }

    /** "tcp://host:port" or "host:port" -> "host:port". */
    public static String normalizeAddr(String addr) {
        int i = addr.indexOf("://");
        return i >= 0 ? addr.substring(i + 3) : addr;
    }

    /** "host:port" (scheme allowed, IPv6 host allowed) -> socket address; the port is after the last ':'. */
    public static InetSocketAddress string2SocketAddress(String addr) {
        String hostPort = normalizeAddr(addr);
        // The last ':' is used, so "[::1]:9876" splits into host "[::1]" and port 9876, and the
        // brackets are then stripped. With no ':' at all, or a bad port, this throws a
        // RuntimeException, which getAndCreateConnection wraps in RemotingConnectException.
        int i = hostPort.lastIndexOf(':');
        String host = hostPort.substring(0, i);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        // trim() lets spaces around the port number pass.
        return new InetSocketAddress(host, Integer.parseInt(hostPort.substring(i + 1).trim()));
    }

    @Override
    public Channel getAndCreateConnection(String addr) throws InterruptedException, RemotingConnectException {
        // A lock-free read serves the common case of an active cached channel; the check is
        // repeated under the lock because another thread may have connected meanwhile.
        String key = normalizeAddr(addr);
        Channel channel = channelTables.get(key);
        if (channel != null && channel.isActive()) {
            return channel;
        }
        // One lock covers every address, so connects to different addresses also wait for each
        // other.
        synchronized (lockChannelTables) {
            channel = channelTables.get(key);
            if (channel != null && channel.isActive()) {
                return channel;
            }
            // An inactive cached channel is dropped and closed before reconnecting.
            if (channel != null) {
                channelTables.remove(key);
                channel.close();
            }
            ChannelFuture future;
            try {
                future = bootstrap.connect(string2SocketAddress(key));
            } catch (RuntimeException e) {
                throw new RemotingConnectException(addr, e);
            }
            // Waits 500 ms past the connect timeout so Netty's own connect timeout fires first and
            // leaves its cause on the future; if the wait still ends first, the future is not
            // successful and its cause may be null.
            future.await(nettyClientConfig.getConnectTimeoutMillis() + 500L);
            if (future.isSuccess() && future.channel().isActive()) {
                channelTables.put(key, future.channel());
                log.info("connected to {}", addr);
                return future.channel();
            }
            // Closes the channel of a failed or unfinished attempt so it is not left open outside
            // the table.
            future.channel().close();
            throw new RemotingConnectException(addr, future.cause());
        }
    }

    @Override
    public void closeChannel(String addr) {
        // Looked up by the same normalized key that getAndCreateConnection stores under.
        Channel channel = channelTables.remove(normalizeAddr(addr));
        if (channel != null) {
            log.info("close channel {}", addr);
            channel.close();
        }
    }

    /**
     * The handler only knows the channel, so the table is searched by identity; remove(key,
     * channel) leaves a newer channel cached under the same address untouched.
     */
    private void closeChannel(Channel channel) {
        for (Map.Entry<String, Channel> entry : channelTables.entrySet()) {
            if (entry.getValue() == channel) {
                channelTables.remove(entry.getKey(), channel);
            }
        }
        channel.close();
    }

    @Override
    public RemotingCommand invokeSync(String addr, RemotingCommand request, long timeoutMillis)
            throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException {
        // The timeout covers the hooks and the connect as well: with 3000 ms and an 800 ms
        // connect, 2200 ms are left to wait for the response.
        long begin = System.currentTimeMillis();
        doBeforeRpcHooks(addr, request);
        Channel channel = getAndCreateConnection(addr);
        long left = timeoutMillis - (System.currentTimeMillis() - begin);
        if (left <= 0) {
            throw new RemotingTimeoutException("invokeSync call timeout before sending to " + addr);
        }
        RemotingCommand response = invokeSyncImpl(addr, channel, request, left);
        // Reached only on success; any exception above skips the after hooks.
        doAfterRpcHooks(addr, request, response);
        return response;
    }

    private RemotingCommand invokeSyncImpl(String addr, Channel channel, RemotingCommand request, long timeoutMillis)
            throws InterruptedException, RemotingSendRequestException, RemotingTimeoutException {
        final int opaque = request.getOpaque();
        // No callback and no permit: the calling thread does the waiting itself.
        final ResponseFuture responseFuture = new ResponseFuture(channel, opaque, timeoutMillis, null, null);
        // Registered before the write so that a quick response already finds it.
        responseTable.put(opaque, responseFuture);
        try {
            // On a failed write, putResponse(null) wakes the waiter early, and the cleared
            // sendRequestOK lets it be reported as a send failure instead of a timeout.
            channel.writeAndFlush(request).addListener((ChannelFuture f) -> {
                if (!f.isSuccess()) {
                    responseFuture.setSendRequestOK(false);
                    responseFuture.setCause(f.cause());
                    responseFuture.putResponse(null);
                }
            });
            // A null here is read either as a failed write, when the listener cleared
            // sendRequestOK, or as no answer within the time.
            RemotingCommand response = responseFuture.waitResponse(timeoutMillis);
            if (response == null) {
                if (responseFuture.isSendRequestOK()) {
                    throw new RemotingTimeoutException(addr, timeoutMillis, responseFuture.getCause());
                }
                throw new RemotingSendRequestException(addr, responseFuture.getCause());
            }
            return response;
        } finally {
            // Removed whatever the outcome, so a late response finds no entry and
            // processResponseCommand logs it and drops it.
            responseTable.remove(opaque);
        }
    }

    @Override
    public void invokeAsync(String addr, RemotingCommand request, long timeoutMillis, InvokeCallback invokeCallback)
            throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException,
            RemotingTimeoutException, RemotingSendRequestException {
        // Time spent in the hooks, the connect and the permit wait all count toward the timeout.
        long begin = System.currentTimeMillis();
        doBeforeRpcHooks(addr, request);
        Channel channel = getAndCreateConnection(addr);
        // Waits up to the whole timeout for a permit; a negative timeout becomes 0, meaning no
        // wait.
        if (!semaphoreAsync.tryAcquire(Math.max(timeoutMillis, 0), TimeUnit.MILLISECONDS)) {
            throw new RemotingTooMuchRequestException("invokeAsync: too many requests in flight ("
                    + getInFlightAsyncRequestsNum() + " of " + getMaxInFlightAsyncRequestsNum() + ") to " + addr);
        }
        // The permit may arrive after the time is used up: with 1000 ms, a 300 ms connect and a
        // 700 ms wait, left is 0, so the permit goes back and the call is refused.
        long left = timeoutMillis - (System.currentTimeMillis() - begin);
        if (left <= 0) {
            semaphoreAsync.release();
            throw new RemotingTooMuchRequestException("invokeAsync call timeout before sending to " + addr);
        }
        final int opaque = request.getOpaque();
        // Given only the time still left; the scanner measures from the future's begin timestamp.
        final ResponseFuture responseFuture = new ResponseFuture(channel, opaque, left, invokeCallback, semaphoreAsync);
        responseTable.put(opaque, responseFuture);
        try {
            channel.writeAndFlush(request).addListener((ChannelFuture f) -> {
                if (!f.isSuccess()) {
                    log.warn("send request to {} failed", addr, f.cause());
                    // Only if neither a response nor the scanner has claimed the entry does the
                    // listener complete it; its callback then also returns the permit.
                    if (responseTable.remove(opaque) != null) {
                        responseFuture.setSendRequestOK(false);
                        responseFuture.setCause(f.cause());
                        responseFuture.putResponse(null);
                        executeInvokeCallback(responseFuture);
                    }
                }
            });
        } catch (RuntimeException e) {
            // writeAndFlush threw, so no listener or callback will run: the entry and the permit
            // are cleaned up here.
            responseTable.remove(opaque);
            responseFuture.release();
            throw new RemotingSendRequestException(addr, e);
        }
    }

    @Override
    public void invokeOneway(String addr, RemotingCommand request, long timeoutMillis)
            throws InterruptedException, RemotingConnectException, RemotingTooMuchRequestException,
            RemotingTimeoutException, RemotingSendRequestException {
        doBeforeRpcHooks(addr, request);
        Channel channel = getAndCreateConnection(addr);
        // Flag 2 marks the request as needing no answer; no ResponseFuture is registered.
        request.markOnewayRPC();
        // The permit is returned in the write listener, so these permits limit writes not yet
        // completed.
        if (!semaphoreOneway.tryAcquire(Math.max(timeoutMillis, 0), TimeUnit.MILLISECONDS)) {
            throw new RemotingTooMuchRequestException("invokeOneway: too many one-way requests in flight to " + addr);
        }
        try {
            channel.writeAndFlush(request).addListener((ChannelFuture f) -> {
                semaphoreOneway.release();
                if (!f.isSuccess()) {
                    log.warn("send one-way request to {} failed", addr, f.cause());
                }
            });
        } catch (RuntimeException e) {
            // A write that throws gives the permit back at once, since its listener never runs.
            semaphoreOneway.release();
            throw new RemotingSendRequestException(addr, e);
        }
        // The after hooks run with a null response as soon as the write is queued, not when it
        // completes.
        doAfterRpcHooks(addr, request, null);
    }

    /** Runs the callback of a finished async call on the public executor, then gives its permit back. */
    private void executeInvokeCallback(final ResponseFuture responseFuture) {
        // The permit is returned in finally, so even a callback that throws does not keep it.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    responseFuture.executeInvokeCallback();
                } catch (Throwable e) {
                    log.warn("invoke callback failed", e);
                } finally {
                    responseFuture.release();
                }
            }
        };
        try {
            // The fixed pool has an unbounded queue, so a rejection comes only after shutdown; the
            // task then runs on the current thread, so the callback and the permit release still
            // happen.
            publicExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            task.run();
        }
    }

    /** Fails the calls whose time is up (one second of grace) and runs their callbacks. */
    private void scanResponseTable() {
        // Only entries with a callback are failed here; sync calls are ended by their own waiting
        // thread. A call that began at 10000 with a 3000 ms timeout is failed at the first scan at
        // or after 14000.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, ResponseFuture>> it = responseTable.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ResponseFuture> entry = it.next();
            ResponseFuture rf = entry.getValue();
            if (rf.getInvokeCallback() != null && rf.getBeginTimestamp() + rf.getTimeoutMillis() + 1000 <= now
                    && responseTable.remove(entry.getKey(), rf)) {
                log.warn("request {} timed out after {}ms", rf.getOpaque(), rf.getTimeoutMillis());
                // The timeout mark and the null response are set before the callback runs, so the
                // callback sees both.
                rf.markTimeout();
                rf.putResponse(null);
                executeInvokeCallback(rf);
            }
        }
    }

    private void processResponseCommand(RemotingCommand response) {
        // Removing the entry claims it; an unknown opaque, such as one for a call that already
        // timed out, is logged and dropped.
        ResponseFuture responseFuture = responseTable.remove(response.getOpaque());
        if (responseFuture == null) {
            log.warn("response with no waiting request, opaque {} type {}", response.getOpaque(), response.getCommandType());
            return;
        }
        // This wakes a sync waiter; an async call also has its callback dispatched.
        responseFuture.putResponse(response);
        if (responseFuture.getInvokeCallback() != null) {
            executeInvokeCallback(responseFuture);
        }
    }

    private void processRequestCommand(final ChannelHandlerContext ctx, final RemotingCommand request) {
        // With no processor for the command type the command is dropped, and no answer goes back
        // to the server.
        final NettyRequestProcessor processor = processorTable.get(request.getCommandType());
        if (processor == null) {
            log.warn("no processor for command {} from {}", request.getCommandType(), ctx.channel().remoteAddress());
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    RemotingCommand response = processor.processRequest(ctx, request);
                    // Answers only with a non-null result to a non-one-way request, copying the
                    // opaque so the server can match the reply to its request.
                    if (response != null && !request.isOnewayRPC()) {
                        response.setOpaque(request.getOpaque());
                        response.markResponseType();
                        ctx.writeAndFlush(response);
                    }
                } catch (Throwable e) {
                    log.error("processing command {} failed", request.getCommandType(), e);
                }
            }
        };
        try {
            publicExecutor.execute(task);
        } catch (RejectedExecutionException e) {
            // On rejection the command is dropped without an answer.
            log.warn("command {} dropped: executor busy or shut down", request.getCommandType());
        }
    }

    @Override
    public int getInFlightAsyncRequestsNum() {
        // With a maximum of 100 and 93 free permits, 7 async calls are in flight.
        return getMaxInFlightAsyncRequestsNum() - semaphoreAsync.availablePermits();
    }

    @Override
    public int getMaxInFlightAsyncRequestsNum() {
        return nettyClientConfig.getClientAsyncSemaphoreValue();
    }

    @Override
    public int getInFlightRequestsNum() {
        // Counts both sync and async calls still waiting.
        return responseTable.size();
    }

    /**
     * Last handler in the pipeline: the response flag routes each decoded command either to a
     * waiting call or to a processor.
     */
    class NettyClientHandler extends SimpleChannelInboundHandler<RemotingCommand> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, RemotingCommand cmd) {
            if (cmd.isResponseType()) {
                processResponseCommand(cmd);
            } else {
                processRequestCommand(ctx, cmd);
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Drops the cache entry so the next call reconnects; calls still waiting on this
            // channel are left to their timeout or the scanner.
            closeChannel(ctx.channel());
            super.channelInactive(ctx);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                log.info("channel {} idle, closing it", ctx.channel().remoteAddress());
                // Closed because nothing was read or written for the configured idle time; the
                // event is still passed on.
                closeChannel(ctx.channel());
            }
            super.userEventTriggered(ctx, evt);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // The exception is not passed further along the pipeline; the channel is closed.
            log.warn("channel {} error, closing it", ctx.channel().remoteAddress(), cause);
            closeChannel(ctx.channel());
        }
    }
}
