package com.pelbevia.client.consumer.common;

/**
 * Queue allocation strategies a consumer can choose. The names are those that
 * AllocateMessageQueueStrategy.getName() returns for the matching strategy.
 */
public enum RebalanceStrategy {
    /**
     * Renaming a constant breaks the match with the strategy names.
     */
    SHARE_ALL,
    SHARE_HASH,
    EXCLUSIVE_HASH,
    SHARE_AVERAGELY,
    SHARE_CIRCLE,
    EXCLUSIVE_AVERAGELY,
    EXCLUSIVE_CIRCLE
}
