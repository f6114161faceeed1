// Stand-in for the name server and broker (not product code): one in-memory process serving both roles.
package com.pelbevia.stubs;

import com.google.protobuf.MessageLite;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.netty.NettyDecoder;
import com.pelbevia.client.remoting.netty.NettyEncoder;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the name server and the broker: one process on 127.0.0.1 that serves both roles on one
 * port, over TCP (request/response frames of {@link RemotingCommand}) and UDP (one-way sends, one
 * datagram = one frame, length field included). Its routes name itself as the only broker.
 *
 * <pre>
 *   StubServer server = new StubServer(props).start(0);   // 0 = a free port
 *   server.getPort(); ... server.shutdown();
 * </pre>
 * Settings (constructor Properties; for main also system properties and key=value arguments):
 * msg_trace.enable ("1" = on, default "0"), msg_trace.client_addr, msg_trace.server_addr (default ""),
 * stub.cluster (default defaultCluster), stub.broker_name (default broker-a),
 * stub.auto_create_topic (true/false, default false).
 */
public class StubServer {
    private static final Logger log = LoggerFactory.getLogger(StubServer.class);
    static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 9888;

    final StubStore store = new StubStore();
    final Properties config;
    final String clusterName;
    final String brokerName;
    final boolean autoCreateTopic;
    final long startTime = System.currentTimeMillis();
    /** False after the name server was told to delete this broker (cmd 15). */
    boolean brokerRegistered = true;

    private final NameServerHandler nameServer = new NameServerHandler(this);
    private final BrokerHandler broker = new BrokerHandler(this);
    private final AdminHandler admin = new AdminHandler(this, broker);
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel tcpChannel;
    private Channel udpChannel;
    private ScheduledExecutorService scheduler;
    private int port;

    public StubServer() {
        this(new Properties());
    }

    public StubServer(Properties config) {
        this.config = config;
        this.clusterName = config.getProperty("stub.cluster", "defaultCluster");
        this.brokerName = config.getProperty("stub.broker_name", "broker-a");
        this.autoCreateTopic = Boolean.parseBoolean(config.getProperty("stub.auto_create_topic", "false"));
        store.namespaces.put("defaultNameSpace", new TreeMap<String, StubStore.TopicData>());
    }

    /** Binds TCP and UDP on 127.0.0.1:port (0 = a free port) and starts serving. */
    public StubServer start(int port) throws InterruptedException {
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        ServerBootstrap serverBootstrap = new ServerBootstrap()
                .group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new NettyEncoder(), new NettyDecoder(), new TcpHandler());
                    }
                });
        Bootstrap udpBootstrap = new Bootstrap()
                .group(workerGroup)
                .channel(NioDatagramChannel.class)
                .handler(new UdpHandler());
        for (int attempt = 0; ; attempt++) {
            tcpChannel = serverBootstrap.bind(HOST, port).sync().channel();
            this.port = ((InetSocketAddress) tcpChannel.localAddress()).getPort();
            try {
                udpChannel = udpBootstrap.bind(HOST, this.port).sync().channel();
                break;
            } catch (Exception e) {
                tcpChannel.close().sync();
                if (port != 0 || attempt >= 10) {
                    throw new IllegalStateException("UDP port " + this.port + " not free", e);
                }
            }
        }
        initBrokerConfig();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(() -> {
            synchronized (store) {
                store.deliverDue(System.currentTimeMillis());
            }
        }, 100, 100, TimeUnit.MILLISECONDS);
        log.info("stand-in name server + broker [{}/{}] listening on {}:{} (tcp+udp)", clusterName, brokerName, HOST, this.port);
        return this;
    }

    public int getPort() {
        return port;
    }

    /** "tcp://127.0.0.1:port", the address the client tools take for -n and -b. */
    public String getAddress() {
        return "tcp://" + HOST + ":" + port;
    }

    public void shutdown() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        if (tcpChannel != null) {
            tcpChannel.close().awaitUninterruptibly();
        }
        if (udpChannel != null) {
            udpChannel.close().awaitUninterruptibly();
        }
        channels.close().awaitUninterruptibly();
        if (bossGroup != null) {
            bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
        }
        log.info("stand-in on port {} stopped", port);
    }

    int socketCount() {
        return channels.size();
    }

    private void initBrokerConfig() {
        String[][] defaults = {
                {"system.homedir", System.getProperty("user.dir")}, {"system.log_file", "stdout"},
                {"system.log_file_size", "100"}, {"system.log_file_num", "10"}, {"system.log_level", "info"},
                {"system.log_level_mode", "0"}, {"system.is_daemon", "0"},
                {"network.listen_ip", HOST}, {"network.listen_port", String.valueOf(port)},
                {"network.request_service_num", "1"}, {"network.response_service_num", "1"},
                {"network.tcp_rcv_buf_size", "65536"}, {"network.tcp_send_buf_size", "65536"},
                {"network.inactive_conn_timeout", "0"}, {"network.max_cache_size", "16384"}, {"network.log_level", "info"},
                {"register.nameserver_url_list", getAddress()}, {"register.register_listen_ip", HOST},
                {"register.register_listen_port", String.valueOf(port)}, {"register.register_heartbeat_time", "5"},
                {"register.log_level", "info"},
                {"server_config.consumer_ack_timeout", "30"}, {"server_config.pull_service_num", "1"},
                {"server_config.work_service_num", "1"}, {"server_config.send_service_num", "1"},
                {"server_config.client_service_num", "1"}, {"server_config.long_poll_timer", "5000"},
                {"server_config.client_log_level", "info"}, {"server_config.notify_consumer_time", "50"},
                {"server_config.poll_log_level", "info"}, {"server_config.pull_log_level", "info"},
                {"server_config.send_log_level", "info"}, {"server_config.work_log_level", "info"},
                {"server_config.long_poll_service_num", "1"}, {"server_config.schedule_time_check", "100"}};
        synchronized (store) {
            for (String[] kv : defaults) {
                store.brokerConfig.put(kv[0], kv[1]);
            }
        }
    }

    /** Handles one request; a response is written for TCP requests that are not one-way. */
    private void process(RemotingCommand request, Channel channel) {
        if (request.isResponseType()) {
            return;
        }
        RemotingCommand response;
        try {
            synchronized (store) {
                response = route(request, channel);
            }
        } catch (Exception e) {
            log.error("request code {} failed", request.getCommandType(), e);
            response = reply(request, ResponseCode.SYSTEM_ERROR.getStateCode(), "stand-in error: " + e, null);
        }
        send(request, response, channel);
    }

    private void send(RemotingCommand request, RemotingCommand response, Channel channel) {
        if (response != null && channel != null && !request.isOnewayRPC()) {
            channel.writeAndFlush(response);
        }
    }

    private RemotingCommand route(RemotingCommand request, Channel channel) throws Exception {
        int code = request.getCommandType();
        switch (code) {
            case 1:
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
                return nameServer.handle(request);
            case 2100:
                return admin.handle(request);
            case 2034: {
                long deadline = System.currentTimeMillis() + Math.max(0L, broker.suspendSeconds(request)) * 1000L;
                RemotingCommand response = broker.pull(request, deadline, true);
                if (response == null) {
                    pullLater(request, channel, deadline);
                }
                return response;
            }
            default:
                return broker.handle(request, channel);
        }
    }

    /** Long polling: an empty pull is parked and retried until a message arrives or its suspend time is over. */
    private void pullLater(final RemotingCommand request, final Channel channel, final long deadline) {
        long interval = Math.max(10L, store.configLong("server_config.notify_consumer_time", 50L));
        scheduler.schedule(() -> {
            if (channel != null && !channel.isActive()) {
                return;
            }
            RemotingCommand response;
            try {
                synchronized (store) {
                    response = broker.pull(request, deadline, false);
                }
            } catch (Exception e) {
                log.error("pull failed", e);
                response = reply(request, ResponseCode.SYSTEM_ERROR.getStateCode(), "stand-in error: " + e, null);
            }
            if (response == null) {
                pullLater(request, channel, deadline);
            } else {
                send(request, response, channel);
            }
        }, interval, TimeUnit.MILLISECONDS);
    }

    /** A response frame for the request: same type and opaque, the status, and the proto (may be null) as body. */
    static RemotingCommand reply(RemotingCommand request, int status, String remark, MessageLite body) {
        RemotingCommand response = RemotingCommand.createResponseCommand(request, status, remark);
        if (body != null) {
            byte[] bytes = body.toByteArray();
            response.setBody(bytes);
            response.setLength(bytes.length);
        }
        return response;
    }

    static byte[] body(RemotingCommand request) {
        return request.getBody() == null ? new byte[0] : request.getBody();
    }

    private class TcpHandler extends SimpleChannelInboundHandler<RemotingCommand> {
        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            channels.add(ctx.channel());
            super.channelActive(ctx);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            synchronized (store) {
                broker.dropChannel(ctx.channel());
            }
            super.channelInactive(ctx);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, RemotingCommand request) {
            process(request, ctx.channel());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("connection {} closed: {}", ctx.channel().remoteAddress(), cause.toString());
            ctx.close();
        }
    }

    private class UdpHandler extends SimpleChannelInboundHandler<DatagramPacket> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
            ByteBuf content = packet.content();
            if (content.readableBytes() < 4) {
                return;
            }
            content.skipBytes(4);
            byte[] frame = new byte[content.readableBytes()];
            content.readBytes(frame);
            RemotingCommand request;
            try {
                request = RemotingCommand.decode(ByteBuffer.wrap(frame));
            } catch (Exception e) {
                log.warn("bad datagram from {}: {}", packet.sender(), e.toString());
                return;
            }
            process(request, null);
        }
    }

    /**
     * java -cp ... com.pelbevia.stubs.StubServer [port] [key=value ...]   (default port 9888).
     * Keys: msg_trace.enable, msg_trace.client_addr, msg_trace.server_addr, stub.cluster,
     * stub.broker_name, stub.auto_create_topic; the same keys are also read from system properties.
     */
    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("msg_trace.") || key.startsWith("stub.")) {
                props.setProperty(key, System.getProperty(key));
            }
        }
        int port = DEFAULT_PORT;
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                props.setProperty(arg.substring(0, eq).trim(), arg.substring(eq + 1).trim());
            } else {
                port = Integer.parseInt(arg.trim());
            }
        }
        final StubServer server = new StubServer(props).start(port);
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.shutdown();
            stopped.countDown();
        }));
        System.out.printf("stand-in name server + broker listening on %s (tcp+udp)%n", server.getAddress());
        stopped.await();
    }
}
