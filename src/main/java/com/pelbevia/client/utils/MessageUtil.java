package com.pelbevia.client.utils;

import com.pelbevia.client.message.Message;

import java.nio.charset.StandardCharsets;

/**
 * Message size accounting for batches.
 */
public class MessageUtil {

    /**
     * Fixed per-message allowance for the system properties and framing.
     */
    private static final int FIXED_OVERHEAD = 64;

    /**
     * Bytes a message takes in a batch: body, topic, tag, user attributes and a fixed overhead.
     */
    public static int getMessageSize(Message msg) {
        // For example, a 100-byte body, topic "t1" and no tag give 64 + 100 + 2 = 166, before the
        // attribute bytes are added.
        int size = FIXED_OVERHEAD;
        if (msg.getBody() != null) {
            size += msg.getBody().length;
        }
        if (msg.getTopic() != null) {
            // Topic and tag count UTF-8 bytes, not chars, so a non-ASCII letter can count two or
            // three.
            size += msg.getTopic().getBytes(StandardCharsets.UTF_8).length;
        }
        if (msg.getTag() != null) {
            size += msg.getTag().getBytes(StandardCharsets.UTF_8).length;
        }
        size += Validators.getAttrMessageSize(msg);
        return size;
    }
}
