package com.pelbevia.client.producer;

import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.trace.hook.SendMessageContext;

/**
 * The producer as seen by the client instance, TLQClientAPIImpl and Validators: its identity and
 * settings, the broker choice with fault avoidance, and the send hooks.
 * No member throws a checked exception, because TLQClientAPIImpl calls them from callbacks.
 */
public interface TLQProducerInner {

    String getProducerId();

    String getProducerGroupName();

    /**
     * Namespace the topics are sent in.
     */
    String getDomain();

    String getClusterName();

    @Deprecated
    ModeType getModeType();

    /**
     * 0: put side (producer).
     */
    int getPutGet();

    /**
     * getMaxMessageSize gives the TCP limit and getUdpMaxMessageSize the UDP limit.
     */
    ProtocolType getProtocolType();

    String getNamesrvAddr();

    /**
     * Largest body plus attributes accepted over TCP, in bytes.
     */
    int getMaxMessageSize();

    /**
     * Largest body plus attributes accepted over UDP, in bytes.
     */
    int getUdpMaxMessageSize();

    /**
     * Picks the broker for the next attempt, avoiding lastBrokerName and isolated brokers while
     * another broker is left; null when the route lists no broker.
     */
    TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(TopicPublishInfo tpInfo, String lastBrokerName);

    /**
     * Like selectOneMessageQueueForTopicPublishInfo, for delayed messages: brokers that recently
     * refused a delayed message are skipped while another broker is left.
     */
    TopicBrokerInfo selectBrokerForDelay(TopicPublishInfo tpInfo, String lastBrokerName);

    /**
     * Records the latency of a send to the broker; isolation = true takes the broker out of the
     * choice for a while (only when send latency fault avoidance is enabled).
     */
    void updateFaultItem(String brokerUniqueId, long currentLatency, boolean isolation);

    /**
     * Runs the after-send hooks with the context of a finished send.
     */
    void executeSendMessageHookAfter(SendMessageContext context);
}
