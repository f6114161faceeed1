/*
 * Mutable bean for one raft node of a broker: identity, role and term, network address,
 * registration and activity times, status and version, each with a getter and setter, and toString
 * printing all eleven fields.
 */
package com.pelbevia.client.common;

/**
 * One raft node of a broker. role: 1 follower, 2 candidate, 3 leader; status 0 means online.
 */
public class BrokerRaftInfo {
    private int brokerId;
    /**
     * Plain int; this class maps no names to the role codes and accepts any value.
     */
    private int role;
    private int raftId;
    /**
     * Kept as a long; setRaftTerm stores the value without comparing it to the current term.
     */
    private long raftTerm;
    private String brokerName;
    /**
     * ip and port are stored apart; unlike BrokerConfigInfo, this class offers no combined address
     * method.
     */
    private String ip;
    private int port;
    /**
     * Both times are raw longs with no unit conversion here, and they stay zero until set.
     */
    private long registerTime;
    private long lastActiveTime;
    /**
     * Online is 0 here but 1 for BrokerConfigInfo's brokerStatus, so the two status fields cannot
     * be compared directly.
     */
    private int status;
    private String brokerVer;

    public int getBrokerId() {
        return brokerId;
    }

    public void setBrokerId(int brokerId) {
        this.brokerId = brokerId;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getRaftId() {
        return raftId;
    }

    public void setRaftId(int raftId) {
        this.raftId = raftId;
    }

    public long getRaftTerm() {
        return raftTerm;
    }

    public void setRaftTerm(long raftTerm) {
        this.raftTerm = raftTerm;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBrokerVer() {
        return brokerVer;
    }

    public void setBrokerVer(String brokerVer) {
        this.brokerVer = brokerVer;
    }

    @Override
    public String toString() {
        // Each string field is wrapped in single quotes, so an unset one prints as 'null'.
        return "BrokerRaftInfo{" +
                "brokerId=" + brokerId +
                ", role=" + role +
                ", raftId=" + raftId +
                ", raftTerm=" + raftTerm +
                ", brokerName='" + brokerName + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", registerTime=" + registerTime +
                ", lastActiveTime=" + lastActiveTime +
                ", status=" + status +
                ", brokerVer='" + brokerVer + '\'' +
                '}';
    }
}
