package com.pelbevia.client.consumer.common;

import com.pelbevia.htp.client.proto.ClientBroker;

/**
 * Where a pull starts: continue from the consumed offset, from a given offset, from the latest
 * message, or continue from the end.
 */
public enum PullType {
    /**
     * Constant order fixes ordinal(). getConsumerFromWhere maps by constant, not by ordinal.
     */
    PullContinue,
    PullOffset,
    PullLatest,
    PullEndContinue;

    /**
     * The protocol value sent in the consumer heartbeat; PullContinue (and null) is the default.
     */
    public static ClientBroker.CONSUME_FROM_WHERE getConsumerFromWhere(PullType pullType) {
        // A null pull type gets the same protocol value as PullContinue.
        if (pullType == null) {
            return ClientBroker.CONSUME_FROM_WHERE.CONSUME_FROM_WHERE_DEFAULT;
        }
        switch (pullType) {
            case PullOffset:
                return ClientBroker.CONSUME_FROM_WHERE.CONSUME_FROM_OFFSET;
            case PullLatest:
                return ClientBroker.CONSUME_FROM_WHERE.CONSUME_FROM_LATEST;
            case PullEndContinue:
                return ClientBroker.CONSUME_FROM_WHERE.CONSUME_FROM_END_CONTINUE;
            // PullContinue ends up here because it has no value of its own. A constant added later
            // also ends up here until it gets a case.
            default:
                return ClientBroker.CONSUME_FROM_WHERE.CONSUME_FROM_WHERE_DEFAULT;
        }
    }
}
