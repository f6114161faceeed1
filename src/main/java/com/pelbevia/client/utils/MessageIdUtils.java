package com.pelbevia.client.utils;

import java.util.UUID;

/**
 * Random identifiers (client ids, consumer ids).
 */
public class MessageIdUtils {

    /**
     * A random string of len upper-case hex digits, taken from random UUIDs.
     */
    public static String getRandomUUID(int len) {
        // A negative len gives an empty string: both the capacity and the cut are clamped at zero.
        StringBuilder sb = new StringBuilder(Math.max(len, 0));
        while (sb.length() < len) {
            // Each UUID gives 32 hex digits once the hyphens are removed, so len 40 takes two
            // UUIDs (64 digits) and is cut to 40.
            sb.append(UUID.randomUUID().toString().replace("-", ""));
        }
        return sb.substring(0, Math.max(len, 0)).toUpperCase();
    }
}
