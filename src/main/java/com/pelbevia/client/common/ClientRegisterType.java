package com.pelbevia.client.common;

/**
 * Cluster a request/reply client registers with: the replying (service) side or the requesting side.
 */
public enum ClientRegisterType {
    /**
     * The client registers as the side that answers requests.
     */
    REPLY_CLUSTER,
    /**
     * The client registers as the side that sends requests.
     */
    REQUEST_CLUSTER
}
