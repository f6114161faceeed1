package com.pelbevia.client.remoting.netty;

import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cuts the stream at the leading length field (frames up to 16 MiB) and decodes each frame into a
 * RemotingCommand. A frame that does not decode closes the channel.
 */
public class NettyDecoder extends LengthFieldBasedFrameDecoder {
    private static final Logger log = LoggerFactory.getLogger(NettyDecoder.class);

    /**
     * A length field above this makes the base decoder fail the frame.
     */
    private static final int FRAME_MAX_LENGTH = 16 * 1024 * 1024;

    public NettyDecoder() {
        // The length field is at offset 0 and is 4 bytes long, counting only the bytes after it.
        // Stripping those 4 bytes hands RemotingCommand.decode exactly what it expects.
        super(FRAME_MAX_LENGTH, 0, 4, 0, 4);
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        // Null until a whole frame has arrived.
        ByteBuf frame = (ByteBuf) super.decode(ctx, in);
        if (frame == null) {
            return null;
        }
        try {
            return RemotingCommand.decode(frame.nioBuffer());
        } catch (RuntimeException e) {
            log.error("decode failed, closing channel {}", ctx.channel().remoteAddress(), e);
            ctx.channel().close();
            return null;
        } finally {
            // Released in every case, including a failed decode. RemotingCommand.decode copies the
            // remark and body out into arrays first.
            frame.release();
        }
    }
}
