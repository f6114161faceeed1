package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.consumer.AllocateMessageQueueStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Common checks of the allocating strategies. Both lists must be given in the same order to every
 * consumer of the group, so that they all compute the same split.
 * <p>"Exclusive" strategies give each queue to at most one consumer, so consumers beyond the number
 * of queues get nothing; "share" strategies give such consumers a queue that another consumer also
 * pulls from.</p>
 */
abstract class AbstractAllocateStrategy implements AllocateMessageQueueStrategy {
    private static final Logger log = LoggerFactory.getLogger(AbstractAllocateStrategy.class);

    protected final boolean exclusive;

    protected AbstractAllocateStrategy(boolean exclusive) {
        this.exclusive = exclusive;
    }

    /**
     * Returns a new list the caller owns. It is empty when the consumer id is missing or empty,
     * when either list is missing or empty, or when the id is not in consumerIdAll.
     */
    @Override
    public List<TopicBrokerInfo> allocate(String domain, String currentCID, List<TopicBrokerInfo> mqAll,
                                          List<String> consumerIdAll) {
        List<TopicBrokerInfo> result = new ArrayList<>();
        if (currentCID == null || currentCID.isEmpty() || mqAll == null || mqAll.isEmpty()
                || consumerIdAll == null || consumerIdAll.isEmpty()) {
            return result;
        }
        // The position in consumerIdAll decides the share, which is why every consumer needs the
        // list in the same order.
        int index = consumerIdAll.indexOf(currentCID);
        if (index < 0) {
            log.info("[BUG] domain: {} ConsumerId: {} not in consumerIdAll: {}", domain, currentCID, consumerIdAll);
            return result;
        }
        // A consumer beyond the number of queues gets one queue shared with another consumer.
        if (!exclusive && consumerIdAll.size() > mqAll.size()) {
            // Example: with 3 queues and 5 consumers, consumer 3 gets queue 0 and consumer 4 gets
            // queue 1.
            result.add(mqAll.get(index % mqAll.size()));
            return result;
        }
        // Exclusive strategies also reach here with more consumers than queues; doAllocate then
        // gives some consumers nothing.
        doAllocate(currentCID, index, mqAll, consumerIdAll, result);
        return result;
    }

    /**
     * Fills result for a consumer at the given index of consumerIdAll.
     */
    protected abstract void doAllocate(String currentCID, int index, List<TopicBrokerInfo> mqAll,
                                       List<String> consumerIdAll, List<TopicBrokerInfo> result);
}
