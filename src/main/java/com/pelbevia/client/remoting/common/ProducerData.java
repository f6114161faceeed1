/*
 * Mutable producer-group entry of a heartbeat. It holds only the group name, which stays null
 * until set.
 */
package com.pelbevia.client.remoting.common;

/**
 * Producer entry of a heartbeat.
 */
public class ProducerData {
    private String groupName;

    public ProducerData() {
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
