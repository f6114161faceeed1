/*
 * A mutable bean that gathers the fields of one client command, such as command type, client and
 * producer ids, topic, address, credentials, cluster and broker names, and dead-letter settings.
 * It has no logic: each setter stores its argument unchanged and each getter returns the last
 * stored value. Numeric fields start at 0 and object fields at null until set, so a reader has to
 * treat 0 or null as not set. Nothing checks that the fields agree with each other, so the code
 * that fills the object decides which fields a given command type needs.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.common.ClientRegisterType;
import com.pelbevia.client.common.ModeType;

public class BuildMessage {
    /**
     * Plain int with no range check here; whoever reads the object decides what each value means.
     */
    private int commandType;
    private String clientId;
    private String producerId;
    /**
     * Kept as an int and stored unchanged; this class checks no values.
     */
    private int putGet;
    private ModeType modeType;
    private String topic;
    /**
     * A long, so values beyond the int range are kept whole; defaults to 0.
     */
    private long identifier;
    private int useProxy;
    private String domain;
    private String groupname ;
    private int linkId;
    /**
     * Held as an int, unlike the String in ipaddr6 below; neither setter converts or checks its
     * argument.
     */
    private int ipaddr;
    /**
     * Port as a plain int with no range check, so any value is kept as given.
     */
    private int port;
    private String ipaddr6;
    private int topicType;
    private String username;
    private String password;
    /**
     * Enum value that stays null until setRegisterType is called; no default is chosen here.
     */
    private ClientRegisterType registerType;
    private String clusterName;
    private String deadLetterTopic;
    /**
     * Defaults to 0 when never set; the setter enforces no lower or upper bound.
     */
    private int maxReconsumeTimes;
    private String raftId;
    private String brokerName;

    public ClientRegisterType getRegisterType() {
        return registerType;
    }

    public void setRegisterType(ClientRegisterType registerType) {
        this.registerType = registerType;
    }

    public int getIpaddr() {
        return ipaddr;
    }

    public void setIpaddr(int ipaddr) {
        this.ipaddr = ipaddr;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIpaddr6() {
        return ipaddr6;
    }

    public void setIpaddr6(String ipaddr6) {
        this.ipaddr6 = ipaddr6;
    }

    public int getLinkId() {
        return linkId;
    }

    public void setLinkId(int linkId) {
        this.linkId = linkId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getUseProxy() {
        return useProxy;
    }

    public void setUseProxy(int useProxy) {
        this.useProxy = useProxy;
    }

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public ModeType getModeType() {
        return modeType;
    }

    public void setModeType(ModeType modeType) {
        this.modeType = modeType;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getProducerId() {
        return producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public int getPutGet() {
        return putGet;
    }

    public void setPutGet(int putGet) {
        this.putGet = putGet;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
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

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getDeadLetterTopic() {
        return deadLetterTopic;
    }

    public void setDeadLetterTopic(String deadLetterTopic) {
        this.deadLetterTopic = deadLetterTopic;
    }

    public int getMaxReconsumeTimes() {
        return maxReconsumeTimes;
    }

    public void setMaxReconsumeTimes(int maxReconsumeTimes) {
        this.maxReconsumeTimes = maxReconsumeTimes;
    }

    public String getRaftId() {
        return raftId;
    }

    public void setRaftId(String raftId) {
        this.raftId = raftId;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }
}
