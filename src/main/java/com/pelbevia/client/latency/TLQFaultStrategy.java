/*
 * Picks the broker for a send and tracks which brokers to avoid after slow or failed sends.
 * Selection goes through a SelectMessageQueue (a new polling one when none is given) or the
 * round-robin in selectOneBroker. Availability checks and updates all go to one
 * LatencyFaultTolerance keyed by broker id. Penalties come from two parallel tables: the highest
 * latencyMax step that a latency reaches picks the matching notAvailableDuration.
 */
package com.pelbevia.client.latency;

import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.producer.selector.PollingSelectMessageQueue;
import com.pelbevia.client.producer.selector.SelectMessageQueue;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 延时降级管理
 */
public class TLQFaultStrategy {
    private static Logger log = LoggerFactory.getLogger(TLQFaultStrategy.class);
    private final LatencyFaultTolerance<String> latencyFaultTolerance = new LatencyFaultToleranceImpl();

    /**
     * Until this is set true, updateFaultItem records nothing; updateDelayItem is not gated by it.
     */
    private boolean sendLatencyFaultEnable = false;

    /**
     * Ascending thresholds in ms. notAvailableDuration needs at least as many entries, since
     * computeNotAvailableDuration indexes both arrays with the same i.
     */
    private long[] latencyMax = {50L, 100L, 550L, 1000L, 2000L, 3000L, 15000L};

    private long[] notAvailableDuration = {0L, 0L, 20000L, 30000L, 30000L,
            30000L, 30000L};

    public long[] getNotAvailableDuration() {
        return notAvailableDuration;
    }

    public void setNotAvailableDuration(final long[] notAvailableDuration) {
        this.notAvailableDuration = notAvailableDuration;
    }


    public long[] getLatencyMax() {
        return latencyMax;
    }

    public void setLatencyMax(final long[] latencyMax) {
        this.latencyMax = latencyMax;
    }


    public boolean isSendLatencyFaultEnable() {
        return sendLatencyFaultEnable;
    }


    public void setSendLatencyFaultEnable(final boolean sendLatencyFaultEnable) {
        this.sendLatencyFaultEnable = sendLatencyFaultEnable;
    }


    public TopicBrokerInfo selectOneMessageQueue(final TopicPublishInfo tpInfo,
                                                 final SelectMessageQueue selectMessageQueue,
                                                 final String lastBrokerName,final String clientId) {

        TopicBrokerInfo brokerInfo = null;
        if (tpInfo != null){
            // A null tpInfo or an empty broker list yields null. A missing selector is replaced by
            // a new polling one on each call, and this strategy is passed to it.
            if (CollectionUtils.isNotEmpty(tpInfo.getTopicBrokerInfos())) {  //if no broker is registered, return null
                SelectMessageQueue selector = selectMessageQueue;
                if(selector == null) {
                    selector = new PollingSelectMessageQueue();
                }
                brokerInfo = selector.selectOneMessageQueue(tpInfo, this, lastBrokerName, clientId);
            }

        }
        return brokerInfo;
    }

    /**
     * @description 选择需要发送消息的broker
     */
    public TopicBrokerInfo selectOneBroker(TopicPublishInfo tpInfo, String lastBrokerName) {
        try {
            TopicBrokerInfo mq = null;
            // The shared counter advances once per call, so successive calls start at successive
            // brokers; e.g. index 5 with 3 brokers tries positions 2, 0, 1.
            int index = tpInfo.getSendWhichQueue().getAndIncrement();
            for (int i = 0; i < tpInfo.getTopicBrokerInfos().size(); i++) {
                int pos = Math.abs(index++) % tpInfo.getTopicBrokerInfos().size();
                // Once the counter wraps, Math.abs(Integer.MIN_VALUE) stays negative and gives a
                // negative remainder; this resets it to 0.
                if (pos < 0) pos = 0;
                mq = tpInfo.getTopicBrokerInfos().get(pos);
                if (mq.getNextRequestTime() == -1 && mq.getBrokerBusy() == 0) {
                    return mq;
                }
            }
            // When no idle broker is found, returns the last one tried, or null for an empty list.
            return mq;
        } catch (Exception e) {
            log.info("Error occurred when selecting message queue", e);
            // On any error, falls back to tpInfo's own selectOneMessageQueue with lastBrokerName.
            return tpInfo.selectOneMessageQueue(lastBrokerName);
        }
    }

    /**
     * @description 判断broker是否可以进行服务
     */
    public boolean isAvailable(final String brokerId) {
        return this.latencyFaultTolerance.isAvailable(brokerId);
    }

    /**
     * @description 判断正在延时的broker是否可服务
     */
    public boolean checkDelayBrokerIsAvailable(final String brokerId) {
        return this.latencyFaultTolerance.delayBrokerIsAvailable(brokerId);
    }

    /**
     * @description 更新broker可服务时间
     */
    public void updateFaultItem(final String brokerUniqueId, final long currentLatency, boolean isolation) {
        if (this.sendLatencyFaultEnable && isolation) {
            // Inside this branch isolation is true, so 30000 is looked up. With the default
            // tables, that reaches the 15000 step and gives 30000 ms.
            long duration = computeNotAvailableDuration(isolation ? 30000 : currentLatency);
            this.latencyFaultTolerance.updateFaultItem(brokerUniqueId, currentLatency, duration);
        }
    }

    /**
     * @description 更新broker延时项
     */
    public void updateDelayItem(final String brokerUniqueId, long endTimeStamp, long delayTime) {
        this.latencyFaultTolerance.updateDelayItem(brokerUniqueId, endTimeStamp, delayTime);
    }

    /**
     * @description 根据当前耗时计算不可用时长
     */
    private long computeNotAvailableDuration(final long currentLatency) {
        // Scans from the largest threshold down; e.g. 600 ms first reaches 550 and gives 20000 ms,
        // and anything under 50 ms gives 0.
        for (int i = latencyMax.length - 1; i >= 0; i--) {
            if (currentLatency >= latencyMax[i])
                return this.notAvailableDuration[i];
        }
        return 0;
    }
}
