package com.pelbevia.client.consumer.common;

import java.util.Set;

/**
 * What a started consumer is: its topics, domain, client id and group, kept per consumer id so
 * async pull results can be tagged with them.
 */
public class ConsumerRelationInfo {
    /**
     * The set is stored as given, not copied, so later changes to the caller's set show through.
     * The class has no getter for it.
     */
    private final Set<String> topics;
    private final String domain;
    private final String clientId;
    private final String consumerGroup;

    /**
     * Nothing is checked here; a null argument stays null on the tagged results.
     */
    public ConsumerRelationInfo(Set<String> topics, String domain, String clientId, String consumerGroup) {
        this.topics = topics;
        this.domain = domain;
        this.clientId = clientId;
        this.consumerGroup = consumerGroup;
    }

    public String getDomain() {
        return domain;
    }

    public String getClientId() {
        return clientId;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }
}
