/*
 * Mutable holder pairing one broker's configuration with the list of its raft nodes, filled
 * through setters and printed by toString.
 */
package com.pelbevia.client.common;

import java.util.List;

/**
 * A broker as the name server reports it: its configuration and its raft nodes.
 */
public class BrokerClusterInfo {
    private BrokerConfigInfo brokerConfigInfo;
    /**
     * Stays null until set; toString then prints null rather than failing.
     */
    private List<BrokerRaftInfo> brokerRaftInfoList;

    public BrokerConfigInfo getBrokerConfigInfo() {
        return brokerConfigInfo;
    }

    public void setBrokerConfigInfo(BrokerConfigInfo brokerConfigInfo) {
        this.brokerConfigInfo = brokerConfigInfo;
    }

    public List<BrokerRaftInfo> getBrokerRaftInfoList() {
        return brokerRaftInfoList;
    }

    public void setBrokerRaftInfoList(List<BrokerRaftInfo> brokerRaftInfoList) {
        this.brokerRaftInfoList = brokerRaftInfoList;
    }

    @Override
    public String toString() {
        // The nested values print through their own toString methods, so the output includes every
        // config and raft field.
        return "BrokerClusterInfo{" +
                "brokerConfigInfo=" + brokerConfigInfo +
                ", brokerRaftInfoList=" + brokerRaftInfoList +
                '}';
    }
}
