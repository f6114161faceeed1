package com.pelbevia.client.utils;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Message user properties. On the wire the property map is the JSON text of the map (the consumer
 * side turns JSON user attributes back into a map).
 */
public class MessagePropertiesUtil {

    /**
     * Writes the JSON (UTF-8) of the properties into buf, as far as it fits, and returns its full
     * length in bytes, so a length above buf.length means the properties do not fit.
     */
    public static int propsToBytes(Map<String, Object> props, byte[] buf) {
        // A null or empty map writes nothing and returns 0, not the length of "{}".
        if (props == null || props.isEmpty()) {
            return 0;
        }
        byte[] bytes = JSON.toJSONString(props).getBytes(StandardCharsets.UTF_8);
        if (buf != null) {
            // Only as many bytes as fit are copied, so the caller must compare the returned length
            // with buf.length.
            System.arraycopy(bytes, 0, buf, 0, Math.min(bytes.length, buf.length));
        }
        return bytes.length;
    }
}
