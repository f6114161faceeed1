/*
 * A Message subclass that adds storage details: cluster, namespace, broker name, queue id, commit
 * log and consume queue offsets. Reconsume count and time delegate to the SystemProperties-backed
 * methods of Message. The deprecated broker-id accessors store a numeric id as text in brokerName.
 * getServerMsgId joins cluster, broker name and offset message id into one string.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.common.UtilAll;

public class MessageExt extends Message {
    private static final long serialVersionUID = 5720810158625748049L;
    private int time;
    private String srcNode;
    private long consumeQueueOffset;
    private int queueID;
    private String cluster;
    private String domain; // namespace
    private long brokerId;//弃用
    private String brokerName;
    private long commitLogOffset;
    private MessageOffset offset;
    private String offsetMsgId;
    public String getCluster() {
        return cluster;
    }
    public void setCluster(String cluster) {
        this.cluster = cluster;
    }
    @Override
    public int getReconsumeTimes() {
        return super.getReconsumeTimes();
    }
    @Override
    public void setReconsumeTimes(int reconsumeTimes) {
        super.setReconsumeTimes(reconsumeTimes);
    }
    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
    @Deprecated
    public long getBrokerId() {
        // Parses brokerName as a decimal long; a null or non-numeric name such as "broker-a" makes
        // parseLong throw and 0 is returned, while "7" gives 7.
        try{
            return Long.parseLong(brokerName);
        }catch(Exception e){
            return 0;
        }
    }
    @Deprecated
    public void setBrokerId(long brokerId) {
        // Writes the id into brokerName as its decimal string, so setBrokerId(7) makes
        // getBrokerId() return 7 and getBrokerName() return "7".
        this.brokerName = String.valueOf(brokerId);
    }
    public String getBrokerName() {
        return brokerName;
    }
    public void setBrokerName(String brokerName) {
        this.brokerName = brokerName;
    }
    public long getCommitLogOffset() {
        return commitLogOffset;
    }
    public void setCommitLogOffset(long commitLogOffset) {
        this.commitLogOffset = commitLogOffset;
    }
    @Deprecated
    public int getTime() {
        // Casts the long send time to int, so values above Integer.MAX_VALUE wrap around instead
        // of being kept.
        return (int) super.getSendTime();
    }
    @Deprecated
    public void setTime(int time) {
        super.setSendTime(time);
    }
    public String getSrcNode() {
        return srcNode;
    }
    public void setSrcNode(String srcNode) {
        this.srcNode = srcNode;
    }
    public long getConsumeQueueOffset() {
        return consumeQueueOffset;
    }
    public void setConsumeQueueOffset(long consumeQueueOffset) {
        this.consumeQueueOffset = consumeQueueOffset;
    }
    public int getQueueID() {
        return queueID;
    }
    public void setQueueID(int queueID) {
        this.queueID = queueID;
    }
    public MessageOffset getOffset() {
        return offset;
    }
    public void setOffset(MessageOffset offset) {
        this.offset = offset;
    }
    public String getOffsetMsgId() {
        return offsetMsgId;
    }
    public void setOffsetMsgId(String offsetMsgId){
        this.offsetMsgId = offsetMsgId;
    }
    public String getServerMsgId() {
        // Returns null if UtilAll.isBlank is true for any of the three parts; otherwise joins them
        // with @, so cluster c1, broker b2 and id x give c1@b2@x.
        if(UtilAll.isBlank(cluster) || UtilAll.isBlank(brokerName) || UtilAll.isBlank(offsetMsgId)){
            return null;
        }
        return cluster +"@"+ brokerName + "@" + offsetMsgId;
    }
    @Override
    public String toString() {
        // Calls getAttr() and getSystemProperties(), which create an empty map and a new
        // SystemProperties when absent, so printing can change the object's state.
        return "MessageExt{" +
                "time=" + time +
                ",reconsumeTimes=" + getReconsumeTimes()+
                ", consumeQueueOffset=" + consumeQueueOffset +
                ", queueID=" + queueID +
                ", cluster=" + cluster +
                ", namespace=" + domain +
                ", brokerId=" + brokerId+
                ", commitLogOffset=" + commitLogOffset +
                ", Message{" +
                "  topic='" + getTopic() + '\'' +
                ", attr=" + getAttr() +
                ", userAttr=" + getUserAttr()+
                ", body=" + (getBody() == null ? null : new String(getBody())) +
                ", msgId='" + getMsgId() + '\'' +
                ", properties='" + getProperties() + '\'' +
                ", systemProperties='" + getSystemProperties().toString() + '\'' +
                '}' +
                '}';
    }
}
