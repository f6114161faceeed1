package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.List;

/**
 * Deals the queues out to the consumers in turn, like cards: queue i goes to consumer
 * i % consumers (SHARE_CIRCLE or EXCLUSIVE_CIRCLE).
 */
public class AllocateCircle extends AbstractAllocateStrategy {

    public AllocateCircle(boolean exclusive) {
        super(exclusive);
    }

    @Override
    protected void doAllocate(String currentCID, int index, List<TopicBrokerInfo> mqAll,
                              List<String> consumerIdAll, List<TopicBrokerInfo> result) {
        // Example: with 5 queues and 2 consumers, consumer 0 gets 0, 2 and 4, and consumer 1 gets
        // 1 and 3; an index at or past the queue count gets none.
        for (int i = index; i < mqAll.size(); i += consumerIdAll.size()) {
            result.add(mqAll.get(i));
        }
    }

    @Override
    public String getName() {
        return exclusive ? "EXCLUSIVE_CIRCLE" : "SHARE_CIRCLE";
    }
}
