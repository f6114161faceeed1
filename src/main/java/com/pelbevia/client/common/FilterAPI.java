package com.pelbevia.client.common;

import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;

/**
 * Builds subscription entries.
 */
public class FilterAPI {

    /**
     * A tag subscription of a topic: every message ("*"), or for a pattern subscription the
     * pattern itself.
     */
    public static SubscriptionData buildSubscriptionData(String topic, boolean isRegex) {
        // For a pattern subscription the pattern is both the topic and the expression; for
        // example, "order.*" gives the expression "order.*". Otherwise the expression is "*",
        // which means every tag.
        SubscriptionData subscriptionData = new SubscriptionData(topic, isRegex ? topic : "*");
        subscriptionData.setExpressionType(SubscribeType.TAG.name());
        return subscriptionData;
    }
}
