package com.pelbevia.client.remoting.common;

import com.pelbevia.client.producer.TopicBrokerInfo;

/**
 * IP address helpers.
 */
public class IpUtils {

    /**
     * The "ip:port" address of a broker entry, the form the remoting clients connect to.
     */
    public static String getAddr(TopicBrokerInfo brokerInfo) {
        // IPv6 hosts come out without brackets, so the port is after the last ':'.
        return brokerInfo.getIp() + ":" + brokerInfo.getPort();
    }

    /**
     * An IPv4 address as a big-endian int ("1.2.3.4" gives 0x01020304). Anything that is not a
     * dotted IPv4 address (e.g. IPv6) gives 0.
     */
    public static int IpToInt(String ip) {
        if (ip == null) {
            return 0;
        }
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        int result = 0;
        try {
            for (String part : parts) {
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    return 0;
                }
                result = (result << 8) | value;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return result;
    }
}
