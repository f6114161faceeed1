package com.pelbevia.client.message;

/**
 * Deprecated roll-back-by-time input: which group of which topic rolls back to which time.
 */
public class ConsumerRollBack {
    /**
     * The text fields stay null until assigned.
     */
    private String domain;
    private String topic;
    private String groupName;
    private String clusterName;
    /**
     * Roll-back time; 0 when never assigned.
     */
    private long timestamp;

    public String getDomain() {
        return domain;
    }

    public String getTopic() {
        return topic;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
