package com.pelbevia.client.common;

import com.pelbevia.client.exception.TLQClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Server address helpers. A configured address has the form "scheme://host:port" (several may be
 * joined with ";"); internally an address is "ip:port", where a link-local IPv6 address carries
 * its network card as "%card".
 */
public class NameServerAddressUtils {
    private static final Logger log = LoggerFactory.getLogger(NameServerAddressUtils.class);

    private static final String SCHEME_SEPARATOR = "://";

    /**
     * The scheme of the (first) address, e.g. "tcp"; null when the address has none.
     */
    public static String getProtocolType(String addr) {
        if (UtilAll.isBlank(addr)) {
            return null;
        }
        String first = addr.trim().split(";")[0].trim();
        int index = first.indexOf(SCHEME_SEPARATOR);
        // An index of 0, as in "://host:1", has an empty scheme and yields null.
        if (index <= 0) {
            return null;
        }
        return first.substring(0, index);
    }

    /**
     * Converts "scheme://host:port[;scheme://host:port...]" into "ip:port[;ip:port...]". A host
     * name is resolved; a link-local IPv6 address gets "%" and the network card appended.
     */
    public static String nameServerAddressIP(String addr, String netWorkCard) throws TLQClientException {
        if (UtilAll.isBlank(addr)) {
            throw new TLQClientException("Nameserver address cannot be empty!", null);
        }
        StringBuilder sb = new StringBuilder();
        // Blank entries are skipped, and ";" is written only between resolved entries.
        for (String one : addr.trim().split(";")) {
            if (UtilAll.isBlank(one)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(resolveOne(one.trim(), netWorkCard));
        }
        return sb.toString();
    }

    private static String resolveOne(String addr, String netWorkCard) throws TLQClientException {
        int index = addr.indexOf(SCHEME_SEPARATOR);
        // The scheme is optional, so "host:port" is accepted too.
        String hostPort = index >= 0 ? addr.substring(index + SCHEME_SEPARATOR.length()) : addr;
        // The last colon is used so IPv6 colons stay in the host; for example, "[fe80::1]:9888"
        // gives host "[fe80::1]" and port "9888".
        int colon = hostPort.lastIndexOf(':');
        // This rejects a missing colon, an empty host (":9888") and an empty port ("host:").
        if (colon <= 0 || colon == hostPort.length() - 1) {
            throw new TLQClientException("Nameserver address format error, format: [tcp://ip:port] or [tcp://hostname:port]!", null);
        }
        String host = hostPort.substring(0, colon);
        String port = hostPort.substring(colon + 1);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        try {
            // The port is parsed only to check it is numeric, and its range is not checked. The
            // original text is what ends up in the result.
            Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new TLQClientException("Nameserver address port error: " + addr, null);
        }
        String ip;
        int percent = host.indexOf('%');
        // A scoped literal such as "fe80::1%eth0" is used without resolving and gets no card
        // appended.
        if (percent > 0) {
            // already scoped IPv6 literal
            ip = host;
        } else {
            try {
                // Host names are resolved here; literals are converted without a lookup.
                ip = InetAddress.getByName(host).getHostAddress();
            } catch (UnknownHostException e) {
                throw new TLQClientException("Unknown nameserver host: " + host, e);
            }
            // An unscoped link-local address gets the card appended; for example, "fe80::1" with
            // "eth0" gives "fe80:0:0:0:0:0:0:1%eth0".
            if (ip.toLowerCase().startsWith("fe80") && ip.indexOf('%') < 0 && !UtilAll.isBlank(netWorkCard)) {
                ip = ip + "%" + netWorkCard;
            }
        }
        // IPv6 is not bracketed in the output, so readers must split on the last colon.
        return ip + ":" + port;
    }

    /**
     * The network card that holds the given IP; with a null (or unknown) IP, the first card that is
     * up, is not a loopback, and has an address. Null when there is none.
     */
    public static String getWorkCard(String ip) {
        try {
            // The scope is removed first, so "fe80::1%eth0" is matched by its plain address.
            InetAddress wanted = UtilAll.isBlank(ip) ? null : InetAddress.getByName(stripScope(ip));
            String fallback = null;
            Enumeration<NetworkInterface> cards = NetworkInterface.getNetworkInterfaces();
            // There is no card to report when the platform lists no interfaces.
            if (cards == null) {
                return null;
            }
            for (NetworkInterface card : Collections.list(cards)) {
                // Cards that are down are skipped both for matching and as the fallback.
                if (!card.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(card.getInetAddresses())) {
                    if (wanted != null && sameAddress(wanted, address)) {
                        return card.getName();
                    }
                    // The fallback is the first up, non-loopback card that has at least one
                    // address.
                    if (fallback == null && !card.isLoopback()) {
                        fallback = card.getName();
                    }
                }
            }
            // When an IP was asked for but no card holds it, this returns null rather than the
            // fallback.
            return wanted == null ? fallback : null;
        } catch (SocketException | UnknownHostException e) {
            log.warn("get network card failed, ip:[{}]", ip, e);
            return null;
        }
    }

    /**
     * Checks that the client IP is a valid IP literal and returns the network card that holds it
     * (null when no local card holds it).
     */
    public static String checkClientIP(String ip) throws TLQClientException {
        if (UtilAll.isBlank(ip)) {
            throw new TLQClientException("The client ip cannot be empty!", null);
        }
        // The value is trimmed and any "%scope" removed before the format check.
        String plain = stripScope(ip.trim());
        if (!isIpLiteral(plain)) {
            throw new TLQClientException("The client ip format error: " + ip, null);
        }
        // This may return null when the IP is valid but held by no local card.
        return getWorkCard(plain);
    }

    private static boolean isIpLiteral(String ip) {
        // A value with a colon counts as IPv6 when it holds only hex digits, colons and dots.
        if (ip.indexOf(':') >= 0) {
            return ip.matches("[0-9a-fA-F:.]+");
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3." yields four parts and fails on the
        // empty one.
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // Leading zeros are accepted, so "010" counts as 10.
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    private static String stripScope(String ip) {
        int percent = ip.indexOf('%');
        // A "%" at index 0 is not treated as a scope separator.
        return percent > 0 ? ip.substring(0, percent) : ip;
    }

    private static boolean sameAddress(InetAddress wanted, InetAddress address) {
        if (wanted instanceof Inet6Address && address instanceof Inet6Address) {
            // Comparing the raw 16 bytes disregards any scope on the card's address.
            return java.util.Arrays.equals(wanted.getAddress(), address.getAddress());
        }
        return wanted.equals(address);
    }
}
