package com.pelbevia.client.producer;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Route of one topic as cached per topic by the client: the brokers serving it and the rotating
 * index the selectors start from.
 */
public class TopicPublishInfo {
    /**
     * Copy-on-write, so selectors can read and iterate while the route is refreshed without
     * locking.
     */
    private final List<TopicBrokerInfo> topicBrokerInfos = new CopyOnWriteArrayList<>();
    /**
     * Starts at a random value so clients do not all begin with the same broker.
     */
    private final AtomicInteger sendWhichQueue = new AtomicInteger(new Random().nextInt(1024));

    public List<TopicBrokerInfo> getTopicBrokerInfos() {
        return topicBrokerInfos;
    }

    public AtomicInteger getSendWhichQueue() {
        return sendWhichQueue;
    }

    public boolean ok() {
        return !topicBrokerInfos.isEmpty();
    }

    /**
     * True when every broker is busy and still inside its back-off time.
     */
    public boolean allBusyFlag() {
        for (TopicBrokerInfo brokerInfo : topicBrokerInfos) {
            // Only the two fields are checked: busy means a nonzero count and a back-off time set,
            // whatever the clock says.
            if (brokerInfo.getBrokerBusy() == 0 || brokerInfo.getNextRequestTime() == -1L) {
                return false;
            }
        }
        // With no brokers the loop finds nothing, so this check keeps an empty route from counting
        // as all busy.
        return !topicBrokerInfos.isEmpty();
    }

    /**
     * Round-robin choice that avoids the broker named lastBrokerName while another one exists;
     * null when the topic has no broker.
     */
    public TopicBrokerInfo selectOneMessageQueue(String lastBrokerName) {
        int size = topicBrokerInfos.size();
        if (size == 0) {
            return null;
        }
        TopicBrokerInfo chosen = null;
        // At most size tries, each advancing the shared counter. If every broker is named
        // lastBrokerName, the last one tried is returned.
        for (int i = 0; i < size; i++) {
            // Taking abs after % keeps pos in [0, size) even after the counter wraps negative:
            // counter -7 with size 3 gives -7 % 3 = -1, so pos is 1.
            int pos = Math.abs(sendWhichQueue.getAndIncrement() % size);
            chosen = topicBrokerInfos.get(pos);
            if (lastBrokerName == null || !lastBrokerName.equals(chosen.getBrokerName())) {
                return chosen;
            }
        }
        return chosen;
    }

    @Override
    public String toString() {
        return "TopicPublishInfo{topicBrokerInfos=" + topicBrokerInfos + '}';
    }
}
