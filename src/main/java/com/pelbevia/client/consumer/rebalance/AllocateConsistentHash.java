/*
 * Every consumer builds the same ring from the whole consumer list and hashes every queue, then
 * keeps only the queues whose ring owner is its own id. A queue's owner depends only on the
 * queue's key and the set of consumer ids, not on their order.
 */
package com.pelbevia.client.consumer.rebalance;

import com.pelbevia.client.producer.TopicBrokerInfo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Places the consumers on a hash ring (with virtual nodes) and gives each queue to the first
 * consumer at or after the queue's hash, so a consumer joining or leaving moves few queues
 * (SHARE_HASH or EXCLUSIVE_HASH).
 */
public class AllocateConsistentHash extends AbstractAllocateStrategy {
    private static final int VIRTUAL_NODES = 10;

    public AllocateConsistentHash(boolean exclusive) {
        super(exclusive);
    }

    @Override
    protected void doAllocate(String currentCID, int index, List<TopicBrokerInfo> mqAll,
                              List<String> consumerIdAll, List<TopicBrokerInfo> result) {
        TreeMap<Long, String> ring = new TreeMap<>();
        for (String cid : consumerIdAll) {
            for (int i = 0; i < VIRTUAL_NODES; i++) {
                // Ten points per consumer, keyed by id plus "-0" to "-9", spread each consumer's
                // share around the ring.
                ring.put(hash(cid + "-" + i), cid);
            }
        }
        for (TopicBrokerInfo mq : mqAll) {
            SortedMap<Long, String> tail = ring.tailMap(hash(queueKey(mq)));
            // tailMap holds ring keys at or above the queue hash; when it is empty the ring wraps
            // to its lowest key, e.g. keys 10, 50, 90: hash 60 goes to 90, hash 95 to 10.
            String owner = tail.isEmpty() ? ring.firstEntry().getValue() : tail.get(tail.firstKey());
            if (currentCID.equals(owner)) {
                result.add(mq);
            }
        }
    }

    private static String queueKey(TopicBrokerInfo mq) {
        return mq.getDomain() + "/" + mq.getTopicName() + "/" + mq.getQueueName() + "/" + mq.getBrokerName()
                + "/" + mq.getIp() + ":" + mq.getPort();
    }

    private static long hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            long h = 0;
            for (int i = 0; i < 8; i++) {
                // Packs the first 8 digest bytes big-endian into a long; the masking stops sign
                // extension of each byte, and the result may be negative, which TreeMap orders as
                // signed.
                h = (h << 8) | (digest[i] & 0xFF);
            }
            return h;
        } catch (NoSuchAlgorithmException e) {
            // Falls back to the 32-bit String hash when MD5 is unavailable.
            return key.hashCode();
        }
    }

    @Override
    public String getName() {
        return exclusive ? "EXCLUSIVE_HASH" : "SHARE_HASH";
    }
}
