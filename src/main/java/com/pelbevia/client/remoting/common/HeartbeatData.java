package com.pelbevia.client.remoting.common;

import java.util.HashSet;
import java.util.Set;

/**
 * Heartbeat (command 2000): the client id plus one entry per producer group and per consumer group
 * of this client instance.
 */
public class HeartbeatData extends CommonMessage {
    /**
     * Both sets start empty and have no setters, so they are filled through the getters. Entries
     * are kept by identity because neither data class overrides equals.
     */
    private Set<ProducerData> producerDataSet = new HashSet<>();
    private Set<ConsumerData> consumerDataSet = new HashSet<>();

    public Set<ProducerData> getProducerDataSet() {
        return producerDataSet;
    }

    public Set<ConsumerData> getConsumerDataSet() {
        return consumerDataSet;
    }
}
