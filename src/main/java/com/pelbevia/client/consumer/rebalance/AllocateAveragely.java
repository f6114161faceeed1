/*
 * Gives one consumer a contiguous run of queues; the first mqSize % cidSize consumers each take
 * one extra queue, so every queue goes to exactly one consumer.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.util.List;

/**
 * Splits the queues into consecutive blocks of (nearly) equal size, one block per consumer
 * (SHARE_AVERAGELY or EXCLUSIVE_AVERAGELY).
 */
public class AllocateAveragely extends AbstractAllocateStrategy {

    public AllocateAveragely(boolean exclusive) {
        super(exclusive);
    }

    @Override
    protected void doAllocate(String currentCID, int index, List<TopicBrokerInfo> mqAll,
                              List<String> consumerIdAll, List<TopicBrokerInfo> result) {
        int mqSize = mqAll.size();
        int cidSize = consumerIdAll.size();
        int mod = mqSize % cidSize;
        // Example: 5 queues, 2 consumers, mod 1: index 0 gets size 3 from 0 (queues 0-2), index 1
        // gets size 2 from 1*2+1=3 (queues 3-4); with 2 queues and 3 consumers index 2 starts at
        // 4, range is negative and it gets none.
        int averageSize = mqSize <= cidSize ? 1 : (mod > 0 && index < mod ? mqSize / cidSize + 1 : mqSize / cidSize);
        int startIndex = (mod > 0 && index < mod) ? index * averageSize : index * averageSize + mod;
        int range = Math.min(averageSize, mqSize - startIndex);
        for (int i = 0; i < range; i++) {
            result.add(mqAll.get(startIndex + i));
        }
    }

    @Override
    public String getName() {
        return exclusive ? "EXCLUSIVE_AVERAGELY" : "SHARE_AVERAGELY";
    }
}
