/*
 * Mutable bean describing one broker: name, address parts, cluster, topic auto-creation flag and
 * status, each with a getter and setter; getAddress joins ip and port into a connection string.
 */
package com.pelbevia.client.common;

/**
 * Configuration of a broker; brokerStatus 1 means online.
 */
public class BrokerConfigInfo {
    private String brokerName;
    private String ip;
    /**
     * Plain int with no range check; it stays zero until set.
     */
    private int port;
    /**
     * Read through isAutoCreateTopic, the boolean getter form.
     */
    private boolean autoCreateTopic;
    private String clusterName;
    /**
     * Stored as a raw int; this class neither checks nor restricts its value.
     */
    private int brokerStatus;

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

    public boolean isAutoCreateTopic() {
        return autoCreateTopic;
    }

    public void setAutoCreateTopic(boolean autoCreateTopic) {
        this.autoCreateTopic = autoCreateTopic;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public int getBrokerStatus() {
        return brokerStatus;
    }

    public void setBrokerStatus(int brokerStatus) {
        this.brokerStatus = brokerStatus;
    }

    /**
     * The broker address in the form the admin commands use, "tcp://ip:port".
     */
    public String getAddress() {
        return "tcp://" + ip + ":" + port;
    }

    @Override
    public String toString() {
        return "BrokerConfigInfo{" +
                "brokerName='" + brokerName + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", autoCreateTopic=" + autoCreateTopic +
                ", clusterName='" + clusterName + '\'' +
                ", brokerStatus=" + brokerStatus +
                '}';
    }
}
