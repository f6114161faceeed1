package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.channel.ChannelHandlerContext;

/**
 * Handles a command the server sends to the client. A non-null result is written back as the
 * response unless the request was one-way.
 */
public interface NettyRequestProcessor {
    /**
     * Runs on the public executor, not on the I/O thread. A thrown exception is logged and no
     * response is sent.
     */
    RemotingCommand processRequest(ChannelHandlerContext ctx, RemotingCommand request) throws Exception;
}
