package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.htp.client.proto.ClientBroker;

import java.util.List;

/**
 * @description 消息队列分配策略
 */
public interface AllocateMessageQueueStrategy {

    /**
     * Allocating by consumer id
     *
     * @param domain        business domain name
     * @param currentCID    current consumer id
     * @param mqAll         topic broker info list
     * @param consumerIdAll consumer set
     * @return The allocate result of given strategy
     */
    List<TopicBrokerInfo> allocate(
            final String domain,
            final String currentCID,
            final List<TopicBrokerInfo> mqAll,
            final List<String> consumerIdAll
    );


    /**
     * Algorithm name
     *
     * @return The strategy name
     */

    String getName();

    /**
     * 根据消费模型和消费分配策略映射到rpc使用的重平衡策略
     *
     * @param consumeModel 消费模型
     * @param allocateStrategy 消费分配策略
     * @return 重平衡策略
     */
    static ClientBroker.REBALANCE_POLICY getRebalancePolicy(ConsumeModel consumeModel, AllocateMessageQueueStrategy allocateStrategy) {
        if (ConsumeModel.BROADCASTING.equals(consumeModel)) {
            return ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_AVERAGELY;
        }
        if (null == allocateStrategy || null == allocateStrategy.getName()) {
            return ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_ALL;
        }
        switch (allocateStrategy.getName()) {
            case "SHARE_ALL":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_ALL;
            case "SHARE_HASH":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_CONSISTENT_HASH;
            case "EXCLUSIVE_HASH":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_CONSISTENT_HASH;
            case "SHARE_AVERAGELY":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_AVERAGELY;
            case "SHARE_CIRCLE":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_SHARE_AVERAGELY_BY_CIRCLE;
            case "EXCLUSIVE_AVERAGELY":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_AVERAGELY;
            case "EXCLUSIVE_CIRCLE":
                return ClientBroker.REBALANCE_POLICY.REBALANCE_EXCLUSIVE_AVERAGELY_BY_CIRCLE;
            default:
                // Name matching is exact and case-sensitive, so a strategy must return one of the
                // literal names above.
                return ClientBroker.REBALANCE_POLICY.UNRECOGNIZED;
        }
    }

}
