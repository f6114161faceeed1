package com.pelbevia.client.consumer.common;

/**
 * How a consumer subscribes: by topic/tag expression, or by an SQL expression.
 */
public enum SubscribeType {
    /**
     * TAG is the default of a consumer; subscribeBySql switches it to SQL.
     */
    TAG,
    SQL
}
