package com.pelbevia.client.remoting.netty;

/**
 * Transport of a client: TCP, or UDP (one-way sends only).
 */
public enum ProtocolType {
    /**
     * NettyRemotingClient always builds an NioSocketChannel, which is TCP.
     */
    TCP,
    UDP
}
