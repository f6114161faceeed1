package com.pelbevia.client.producer.selector;

import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;

import java.util.List;

/**
 * Round-robin over the topic's brokers. With fault avoidance on, brokers isolated by the fault
 * strategy and the broker of the previous failed attempt are skipped while another one is left;
 * otherwise the choice falls back to TLQFaultStrategy.selectOneBroker.
 */
public class PollingSelectMessageQueue implements SelectMessageQueue {

    @Override
    public TopicBrokerInfo selectOneMessageQueue(TopicPublishInfo tpInfo, TLQFaultStrategy faultStrategy,
                                                 String lastBrokerName, String clientId) {
        if (faultStrategy.isSendLatencyFaultEnable()) {
            List<TopicBrokerInfo> brokers = tpInfo.getTopicBrokerInfos();
            // The counter is read once per call and advanced locally, so one call scans
            // consecutive positions even while other threads take the counter.
            int index = tpInfo.getSendWhichQueue().getAndIncrement();
            for (int i = 0; i < brokers.size(); i++) {
                int pos = Math.abs(index++) % brokers.size();
                // Math.abs(Integer.MIN_VALUE) stays negative and MIN_VALUE % 3 is -2, so this
                // guard keeps the index in range.
                if (pos < 0) {
                    pos = 0;
                }
                TopicBrokerInfo mq = brokers.get(pos);
                if (faultStrategy.isAvailable(mq.getBrokerUniqueId())
                        && (lastBrokerName == null || !lastBrokerName.equals(mq.getBrokerName()))) {
                    return mq;
                }
            }
        }
        // Reached when fault avoidance is off, when the route is empty, or when every broker is
        // isolated or is lastBrokerName.
        return faultStrategy.selectOneBroker(tpInfo, lastBrokerName);
    }
}
