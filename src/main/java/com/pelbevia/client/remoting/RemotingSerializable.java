package com.pelbevia.client.remoting;

import com.alibaba.fastjson.JSON;

/**
 * JSON helpers for values that travel as JSON text.
 */
public class RemotingSerializable {
    public static <T> T fromJson(String json, Class<T> classOfT) {
        // Malformed text throws fastjson's JSONException; unknown JSON fields are ignored.
        return JSON.parseObject(json, classOfT);
    }
}
