package com.pelbevia.client.consumer.common;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.htp.client.proto.ClientBroker;

/**
 * Consume model: each message to one consumer of the group (clustering), or to every consumer
 * (broadcasting).
 */
public enum ConsumeModel {
    CLUSTERING,
    BROADCASTING;

    /**
     * The protocol message model of a consumer heartbeat. Broadcasting stays broadcasting whatever
     * the strategy; otherwise the consumer is clustering (the allocation strategy itself goes in
     * the rebalance policy field).
     */
    public static ClientBroker.MESSAGE_MODEL getConsumeModel(ConsumeModel consumeModel, AllocateMessageQueueStrategy allocateStrategy) {
        // Comparing from the constant side means a null consumeModel gives CLUSTERING instead of
        // throwing.
        if (BROADCASTING.equals(consumeModel)) {
            return ClientBroker.MESSAGE_MODEL.BROADCASTING;
        }
        return ClientBroker.MESSAGE_MODEL.CLUSTERING;
    }

    /**
     * The protocol consume mode of a pull request, from the number ConsumerCommon.getConsumeModelInt
     * computed. A number the protocol enum does not know is sent as the default mode.
     */
    public static ClientBroker.CONSUME_MODE getConsumeModel(int consumeModeInt) {
        // forNumber returns null for a number the protocol enum lacks, for example a flag
        // combination with no constant; that is sent as CONSUME_MODE_DEFAULT.
        ClientBroker.CONSUME_MODE mode = ClientBroker.CONSUME_MODE.forNumber(consumeModeInt);
        return mode == null ? ClientBroker.CONSUME_MODE.CONSUME_MODE_DEFAULT : mode;
    }
}
