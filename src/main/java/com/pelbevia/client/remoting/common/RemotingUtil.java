/*
 * Static helpers for the local network side: choosing the IP address the client reports, and
 * confirming that a given IP belongs to this host. Both drop an IPv6 scope suffix through
 * stripScope before using an address.
 */
package com.pelbevia.client.remoting.common;

import com.pelbevia.client.exception.TLQClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Local network helpers.
 */
public class RemotingUtil {
    private static final Logger log = LoggerFactory.getLogger(RemotingUtil.class);

    /**
     * The local IP to report: a site-local IPv4 address first, then any other non-loopback IPv4,
     * then a non-loopback, non-link-local IPv6, then the loopback address.
     */
    public static String getLocalAddress() {
        // Fallbacks: the first non-site-local IPv4 and the first eligible IPv6, kept while the
        // scan goes on looking for a site-local IPv4.
        String otherIpv4 = null;
        String ipv6 = null;
        try {
            Enumeration<NetworkInterface> cards = NetworkInterface.getNetworkInterfaces();
            if (cards != null) {
                for (NetworkInterface card : Collections.list(cards)) {
                    if (!card.isUp() || card.isLoopback()) {
                        continue;
                    }
                    for (InetAddress address : Collections.list(card.getInetAddresses())) {
                        if (address.isLoopbackAddress()) {
                            continue;
                        }
                        if (address instanceof Inet4Address) {
                            if (address.isSiteLocalAddress()) {
                                // The first site-local IPv4 ends the scan at once. When there are
                                // several, the interface order the OS gives decides which one
                                // wins.
                                return address.getHostAddress();
                            }
                            if (otherIpv4 == null) {
                                otherIpv4 = address.getHostAddress();
                            }
                        } else if (address instanceof Inet6Address && !address.isLinkLocalAddress() && ipv6 == null) {
                            // The scope is removed here, so "2001:db8::1%2" is stored as
                            // "2001:db8::1".
                            ipv6 = stripScope(address.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException e) {
            log.warn("get local address failed", e);
        }
        if (otherIpv4 != null) {
            return otherIpv4;
        }
        if (ipv6 != null) {
            return ipv6;
        }
        return "127.0.0.1";
    }

    /**
     * True when the IP belongs to a network card of this host (loopback included).
     *
     * @throws TLQClientException when it does not, or is not an IP
     */
    public static boolean isLocalIPAvailable(String ip) throws TLQClientException {
        if (ip == null || ip.trim().isEmpty()) {
            throw new TLQClientException("The client ip cannot be empty!", null);
        }
        try {
            InetAddress wanted = InetAddress.getByName(stripScope(ip.trim()));
            // Loopback addresses pass without any interface lookup. Any other address must be
            // bound to a local card.
            if (wanted.isLoopbackAddress() || NetworkInterface.getByInetAddress(wanted) != null) {
                return true;
            }
        } catch (Exception e) {
            // Any lookup failure, such as an unresolvable host name, is rethrown as
            // TLQClientException with the cause attached.
            throw new TLQClientException("The client ip [" + ip + "] is not available: " + e.getMessage(), e);
        }
        throw new TLQClientException("The client ip [" + ip + "] is not an address of this host", null);
    }

    private static String stripScope(String ip) {
        int percent = ip.indexOf('%');
        // Only a '%' after the first character counts as a scope: "fe80::1%2" gives "fe80::1",
        // while a string that starts with '%' is kept whole.
        return percent > 0 ? ip.substring(0, percent) : ip;
    }
}
