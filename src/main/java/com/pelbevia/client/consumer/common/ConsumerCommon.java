package com.pelbevia.client.consumer.common;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.consumer.rebalance.AllocateAveragely;
import com.pelbevia.client.consumer.rebalance.AllocateCircle;
import com.pelbevia.client.consumer.rebalance.AllocateConsistentHash;
import com.pelbevia.client.consumer.rebalance.AllocateShareAll;

/**
 * Consumer settings shared by the pull consumers.
 */
public final class ConsumerCommon {

    /**
     * Set when the consumer is broadcasting (every consumer of the group gets every message).
     */
    public static final int CONSUME_MODE_BROADCASTING = 1;
    /**
     * Set when the client gives the offset of each pull (PullType.PullOffset) instead of the broker
     * continuing from the group's offset.
     */
    public static final int CONSUME_MODE_PULL_OFFSET = 2;
    /**
     * Set when the allocation strategy gives each queue to one consumer only (EXCLUSIVE_*).
     */
    public static final int CONSUME_MODE_EXCLUSIVE = 4;

    /**
     * The consume mode number sent in a pull request: 0 for a clustering consumer that shares the
     * queues and continues from the group's offset, plus the CONSUME_MODE_* flags above.
     */
    public static int getConsumeModelInt(ConsumeModel consumeModel, PullType pullType,
                                         AllocateMessageQueueStrategy allocateStrategy) {
        int mode = 0;
        if (ConsumeModel.BROADCASTING.equals(consumeModel)) {
            mode |= CONSUME_MODE_BROADCASTING;
        }
        if (PullType.PullOffset.equals(pullType)) {
            mode |= CONSUME_MODE_PULL_OFFSET;
        }
        if (allocateStrategy != null && allocateStrategy.getName() != null
                && allocateStrategy.getName().startsWith("EXCLUSIVE")) {
            mode |= CONSUME_MODE_EXCLUSIVE;
        }
        return mode;
    }

    /**
     * A new strategy object for the given strategy; null gives the default SHARE_ALL.
     */
    public static AllocateMessageQueueStrategy getAllocateStrategy(RebalanceStrategy rebalanceStrategy) {
        if (rebalanceStrategy == null) {
            return new AllocateShareAll();
        }
        switch (rebalanceStrategy) {
            case SHARE_HASH:
                return new AllocateConsistentHash(false);
            case EXCLUSIVE_HASH:
                return new AllocateConsistentHash(true);
            case SHARE_AVERAGELY:
                return new AllocateAveragely(false);
            case EXCLUSIVE_AVERAGELY:
                return new AllocateAveragely(true);
            case SHARE_CIRCLE:
                return new AllocateCircle(false);
            case EXCLUSIVE_CIRCLE:
                return new AllocateCircle(true);
            case SHARE_ALL:
            default:
                return new AllocateShareAll();
        }
    }
}
