package com.pelbevia.client.remoting.common;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Address helpers for channels. Addresses are "ip:port" (IPv6 without brackets; the port is
 * after the last ':'), the form IpUtils.getAddr gives.
 */
public class RemotingHelper {

    /**
     * The remote "ip:port" of a channel; "" when the channel or its address is missing.
     */
    public static String parseChannelRemoteAddr(Channel channel) {
        if (channel == null) {
            return "";
        }
        return parseSocketAddressAddr(channel.remoteAddress());
    }

    private static String parseSocketAddressAddr(SocketAddress socketAddress) {
        if (socketAddress == null) {
            return "";
        }
        if (socketAddress instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) socketAddress;
            // The literal IP is preferred. An unresolved address has no InetAddress, so its host
            // string is used instead.
            String host = inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
            return host + ":" + inet.getPort();
        }
        String addr = socketAddress.toString();
        int index = addr.lastIndexOf('/');
        return index >= 0 ? addr.substring(index + 1) : addr;
    }
}
