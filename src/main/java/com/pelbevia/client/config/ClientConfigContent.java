package com.pelbevia.client.config;

/**
 * Content of the client config file tlqcli.conf.xml. XmlUtils fills the fields by reflection: each
 * element name in the file is the name of a field here. ClientConfig.resetClientConfig applies the
 * content only when configMode is "1"; then every other field is expected to be present in the file.
 */
public class ClientConfigContent {

    // 配置模式: 1 使用配置文件, 0 不使用
    private String configMode;
    // 心跳间隔, 单位秒
    private Integer updateTime;
    // 管理节点地址 tcp://ip:port
    private String managerAddress;
    // 消息发送失败重试次数
    private Integer messageRepeatSendCount;
    // 管理节点重连次数
    private Integer managerReconnectCount;
    // broker重连次数
    private Integer brokerReconnectCount;
    // 客户端ID
    private String clientID;

    /**
     * Every field stays null until set, so a file that lacks an element leaves that field null.
     */
    public ClientConfigContent() {
    }

    /**
     * A string, not a number: per the class doc only "1" applies the file's content, and any other
     * value or null leaves the config as it is.
     */
    public String getConfigMode() {
        return configMode;
    }

    public void setConfigMode(String configMode) {
        this.configMode = configMode;
    }

    /**
     * Integer, not int: a missing element leaves null rather than 0, so code that unboxes it must
     * expect null.
     */
    public Integer getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Integer updateTime) {
        this.updateTime = updateTime;
    }

    public String getManagerAddress() {
        return managerAddress;
    }

    public void setManagerAddress(String managerAddress) {
        this.managerAddress = managerAddress;
    }

    public Integer getMessageRepeatSendCount() {
        return messageRepeatSendCount;
    }

    public void setMessageRepeatSendCount(Integer messageRepeatSendCount) {
        this.messageRepeatSendCount = messageRepeatSendCount;
    }

    public Integer getManagerReconnectCount() {
        return managerReconnectCount;
    }

    public void setManagerReconnectCount(Integer managerReconnectCount) {
        this.managerReconnectCount = managerReconnectCount;
    }

    public Integer getBrokerReconnectCount() {
        return brokerReconnectCount;
    }

    public void setBrokerReconnectCount(Integer brokerReconnectCount) {
        this.brokerReconnectCount = brokerReconnectCount;
    }

    public String getClientID() {
        return clientID;
    }

    /**
     * The element in the file must be spelled "clientID" exactly, because element names map to
     * field names.
     */
    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    @Override
    public String toString() {
        // Prints every field, including the manager address and client ID.
        return "ClientConfigContent{" +
                "configMode='" + configMode + '\'' +
                ", updateTime=" + updateTime +
                ", managerAddress='" + managerAddress + '\'' +
                ", messageRepeatSendCount=" + messageRepeatSendCount +
                ", managerReconnectCount=" + managerReconnectCount +
                ", brokerReconnectCount=" + brokerReconnectCount +
                ", clientID='" + clientID + '\'' +
                '}';
    }
}
