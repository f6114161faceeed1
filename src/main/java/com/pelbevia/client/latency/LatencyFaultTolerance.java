package com.pelbevia.client.latency;

/**
 * Keeps, per broker, the time until which it should not be chosen: one item for send faults
 * (isolation after a failed or slow send) and one for delayed-message faults.
 */
public interface LatencyFaultTolerance<T> {

    /**
     * Records a fault: the broker is unavailable for notAvailableDuration ms from now.
     */
    void updateFaultItem(final T name, final long currentLatency, final long notAvailableDuration);

    /**
     * True when the broker has no fault item or its fault time has passed.
     */
    boolean isAvailable(final T name);

    /**
     * Records a delayed-message fault: the broker takes no delayed message until
     * endTimeStamp + delayTime.
     */
    void updateDelayItem(final T name, final long endTimeStamp, final long delayTime);

    /**
     * True when the broker has no delay item or its delay time has passed.
     */
    boolean delayBrokerIsAvailable(final T name);
}
