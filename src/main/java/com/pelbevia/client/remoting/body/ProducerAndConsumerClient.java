/*
 * Describes one producer or consumer group entry of a connected client: its id, address, port and
 * account, the group it serves, when it was created and last active, and its version and language.
 * All eleven values are set by the single constructor and only read through getters, so an
 * instance does not change after it is built.
 */
package com.pelbevia.client.remoting.body;

/**
 * One producer or consumer group of a connected client socket.
 */
public class ProducerAndConsumerClient {
    private String clientId;
    private String clientIp;
    private int clientPort;
    private String groupName;
    /**
     * Each time is kept twice, as a long and as text. The constructor takes both and derives
     * neither from the other, so the two can disagree if the caller passes a mismatched pair.
     */
    private long createTime;
    private String createTimeStr;
    private long lastActiveTime;
    private String lastActiveTimeStr;
    private String clientVersion;
    private String language;
    private String account;

    /**
     * Parameters follow field order. Several are adjacent Strings, such as clientVersion, language
     * and account, so a misordered call compiles and stores values in the wrong fields.
     */
    public ProducerAndConsumerClient(String clientId, String clientIp, int clientPort, String groupName, long createTime, String createTimeStr, long lastActiveTime, String lastActiveTimeStr, String clientVersion, String language, String account) {
        this.clientId = clientId;
        this.clientIp = clientIp;
        this.clientPort = clientPort;
        this.groupName = groupName;
        this.createTime = createTime;
        this.createTimeStr = createTimeStr;
        this.lastActiveTime = lastActiveTime;
        this.lastActiveTimeStr = lastActiveTimeStr;
        this.clientVersion = clientVersion;
        this.language = language;
        this.account = account;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public int getClientPort() {
        return clientPort;
    }

    public String getGroupName() {
        return groupName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getCreateTimeStr() {
        return createTimeStr;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public String getLastActiveTimeStr() {
        return lastActiveTimeStr;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getLanguage() {
        return language;
    }

    public String getAccount() {
        return account;
    }

    @Override
    public String toString() {
        // Prints all eleven fields and quotes the String ones; clientPort and the two long times
        // print unquoted.
        return "ProducerAndConsumerClient{" +
                "clientId='" + clientId + '\'' +
                ", clientIp='" + clientIp + '\'' +
                ", clientPort=" + clientPort +
                ", groupName='" + groupName + '\'' +
                ", createTime=" + createTime +
                ", createTimeStr='" + createTimeStr + '\'' +
                ", lastActiveTime=" + lastActiveTime +
                ", lastActiveTimeStr='" + lastActiveTimeStr + '\'' +
                ", clientVersion='" + clientVersion + '\'' +
                ", language='" + language + '\'' +
                ", account='" + account + '\'' +
                '}';
    }
}
