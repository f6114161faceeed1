/*
 * Turns each outbound RemotingCommand into bytes by copying the whole frame from its encode() into
 * Netty's output buffer; it holds no state, which is what lets one instance be marked sharable.
 */
package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes a RemotingCommand as one frame (see RemotingCommand for the layout).
 */
@ChannelHandler.Sharable
public class NettyEncoder extends MessageToByteEncoder<RemotingCommand> {
    @Override
    protected void encode(ChannelHandlerContext ctx, RemotingCommand cmd, ByteBuf out) {
        out.writeBytes(cmd.encode());
    }
}
