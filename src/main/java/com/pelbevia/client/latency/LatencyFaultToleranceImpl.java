/*
 * Keeps two separate in-memory maps of when each broker may be used again, one for send faults and
 * one for refused delayed messages. The maps are concurrent, so callers need no locking. Each
 * update replaces the broker's earlier item outright, so the latest call wins even if it shortens
 * the wait. A lookup reports the broker as available when it has no item or when the clock has
 * reached the item's stored time.
 */
package com.pelbevia.client.latency;

import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory LatencyFaultTolerance keyed by the broker unique id.
 */
public class LatencyFaultToleranceImpl implements LatencyFaultTolerance<String> {

    private final ConcurrentHashMap<String, FaultItem> faultItemTable = new ConcurrentHashMap<>(16);

    private final ConcurrentHashMap<String, FaultItem> delayItemTable = new ConcurrentHashMap<>(16);

    @Override
    public void updateFaultItem(final String name, final long currentLatency, final long notAvailableDuration) {
        // The stored time is absolute. A call at 10_000 ms with notAvailableDuration 3000 makes
        // the broker usable again from 13_000 ms.
        this.faultItemTable.put(name, new FaultItem(name, currentLatency, System.currentTimeMillis() + notAvailableDuration));
    }

    @Override
    public boolean isAvailable(final String name) {
        final FaultItem faultItem = this.faultItemTable.get(name);
        return faultItem == null || faultItem.isAvailable();
    }

    @Override
    public void updateDelayItem(final String name, final long endTimeStamp, final long delayTime) {
        // Unlike updateFaultItem, the end time comes from endTimeStamp rather than the clock, and
        // delayTime fills the latency slot. For example, endTimeStamp 5000 with delayTime 2000
        // blocks the broker until 7000.
        this.delayItemTable.put(name, new FaultItem(name, delayTime, endTimeStamp + delayTime));
    }

    @Override
    public boolean delayBrokerIsAvailable(final String name) {
        final FaultItem delayItem = this.delayItemTable.get(name);
        return delayItem == null || delayItem.isAvailable();
    }

    @Override
    public String toString() {
        return "LatencyFaultToleranceImpl{" +
                "faultItemTable=" + faultItemTable +
                ", delayItemTable=" + delayItemTable +
                '}';
    }

    static class FaultItem {
        private final String name;
        private final long currentLatency;
        private final long startTimestamp;

        FaultItem(final String name, final long currentLatency, final long startTimestamp) {
            this.name = name;
            this.currentLatency = currentLatency;
            this.startTimestamp = startTimestamp;
        }

        boolean isAvailable() {
            // startTimestamp holds the time the broker becomes usable again, not when the fault
            // began. A clock exactly equal to it already counts as available.
            return System.currentTimeMillis() >= startTimestamp;
        }

        @Override
        public String toString() {
            return "FaultItem{" +
                    "name='" + name + '\'' +
                    ", currentLatency=" + currentLatency +
                    ", startTimestamp=" + startTimestamp +
                    '}';
        }
    }
}
