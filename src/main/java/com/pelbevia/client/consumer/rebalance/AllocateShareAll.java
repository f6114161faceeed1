package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Every consumer of the group pulls from every broker queue of the topic; the broker shares the
 * messages out among them. Default strategy of the HTP pull consumer.
 */
public class AllocateShareAll implements AllocateMessageQueueStrategy {

    /**
     * Ignores currentCID and consumerIdAll: every consumer gets a fresh copy of all queues, or an
     * empty list when mqAll is null.
     */
    @Override
    public List<TopicBrokerInfo> allocate(String domain, String currentCID, List<TopicBrokerInfo> mqAll,
                                          List<String> consumerIdAll) {
        if (mqAll == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(mqAll);
    }

    @Override
    public String getName() {
        return "SHARE_ALL";
    }
}
