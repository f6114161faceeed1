package com.pelbevia.client.common;

/**
 * Client kind: a full (heavy) client with its own instance and heartbeats, or a light pull client.
 */
public enum ClientType {
    /**
     * A heavy client has its own instance and sends heartbeats.
     */
    HEAVY,
    /**
     * A light client only pulls.
     */
    LIGHT
}
