package com.pelbevia.client.remoting.common;

import com.pelbevia.client.common.CommunicationMode;

/**
 * Base of every request handed to MessageEncoderUtils: the command type picks the protobuf
 * request, the remaining fields are the ones the encoder reads (header version and credentials,
 * routing names, group and client ids). Fields nobody sets stay at their Java defaults.
 */
public class CommonMessage {
    /**
     * 0 until set. The encoder picks the protobuf request from it, so it must be set before
     * encoding.
     */
    private int commandType;
    /**
     * Header version sent in CommonHeader.Common.version.
     */
    private int version;
    /**
     * Frame version number copied into RemotingCommand.verNo.
     */
    private int verNo;
    private String clientId;
    /**
     * Credentials stay null unless set. They are read by the encoder for the header.
     */
    private String username;
    private String password;
    private String topic;
    /**
     * Same sense as Resource.domain: the namespace of the topic.
     */
    private String domain;
    private String clusterName;
    private String brokerName;
    private String raftId;
    private String groupName;
    /**
     * 0 = producer side, 1 = consumer side.
     */
    private int putGet;
    /**
     * Read only through isOneway; there is no getter.
     */
    private CommunicationMode communicationMode;

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVerNo() {
        return verNo;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }

    public String getRaftId() {
        return raftId;
    }

    public void setRaftId(String raftId) {
        this.raftId = raftId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getPutGet() {
        return putGet;
    }

    /**
     * The value is not checked. Anything other than 0 or 1 is stored as given.
     */
    public void setPutGet(int putGet) {
        this.putGet = putGet;
    }

    public void setCommunicationMode(CommunicationMode communicationMode) {
        this.communicationMode = communicationMode;
    }

    /**
     * A send request is one-way only when its mode is ONEWAY; a null mode counts as not one-way.
     */
    public boolean isOneway() {
        return communicationMode == CommunicationMode.ONEWAY;
    }
}
