/*
 * A serializable message that carries a topic, a byte body and three groups of metadata: a string
 * properties map, a SystemProperties object, and user attributes held either as a map or as one
 * string. Every public constructor except the six-argument one seeds the properties map with
 * default expiry, persistence and priority values; the six-argument one takes all parts as given.
 * SystemProperties and the maps are created lazily, so most setters build them on first use and
 * most getters return 0 or null when they are absent. After nonModifiable() is called, setBody
 * throws.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.remoting.common.SystemProperties;
import com.pelbevia.client.utils.Validators;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Message implements Serializable {
    private static final long serialVersionUID = 8445773977080406428L;

    @Deprecated
    public static final String EXPIRY       = "-1";//过期时间
    @Deprecated
    public static final String PERSISTENCE  = "0";  //持久化（0代表非持久化,1代表持久化，默认为0）
    @Deprecated
    public static final String PRIORITY     = "0";//优先级
    @Deprecated
    public static final String DELAYTIME     = "0";//延时时间

    /**
     * Defaults to true; this class only stores the flag and never reads it itself.
     */
    private boolean messageIdAutoGeneration = true;
    private String topic;

    /**
     * Volatile so that a call to nonModifiable() on one thread is seen by setBody on another;
     * nothing in this class resets it to false.
     */
    private volatile boolean nonModifiable = false;
    private SystemProperties systemProperties;

    //消息属性
    private Map<String, String> properties; //固化标签属性

    /**
     * attr and userAttr are kept mutually exclusive: setting or putting into the map clears the
     * string, and setting the string replaces the map with an empty one.
     */
    private Map<String, Object> attr; //扩展自定义属性
    private String userAttr;   //扩展自定义属性

    private byte[] body; //消息实际内容

    public String getMsgId() {
        // Returns null without creating SystemProperties, so reading the id never allocates.
        if(systemProperties==null){
            return null;
        }
        return systemProperties.getMsgId() == null ? null : systemProperties.getMsgId();
    }
    public void setMsgId(String msgId) {
        // SystemProperties is created even when msgId is null or empty, but such values are then
        // ignored, so an existing id is kept rather than cleared.
        if(null == systemProperties){
            systemProperties = new SystemProperties();
        }
        if(msgId == null || "".equals(msgId)){
            return;
        }
        systemProperties.setMsgId(msgId);
    }

    public Message() {
        setMessageProperties();
    }

    /**
     * Writes EXPIRY -1, PERSISTENCE 0 and PRIORITY 0 under the MessageConst keys, so a message
     * built by these constructors starts with those three entries.
     */
    private void setMessageProperties() {
        if (null == properties) {
            properties = new HashMap<>();
        }
        properties.put(MessageConst.MESSAGE_EXPIRY     , EXPIRY     );
        properties.put(MessageConst.MESSAGE_PERSISTENCE, PERSISTENCE);
        properties.put(MessageConst.MESSAGE_PRIORITY   , PRIORITY   );
    }

    public void nonModifiable(){
        nonModifiable = true;
    }

    public Message(byte[] body) {
        this.body = body;
        setMessageProperties();
    }

    public Message(String topic, byte[] body) {
        this.topic = topic;
        this.body = body;
        setMessageProperties();
    }

    /**
     * Slight different to the constructor {@link #Message()}, this constructor allows user to define the topic/queue of
     * the message instead of setting a default value.
     *
     * @param topic        Topic or queue name this message belongs to.
     * @param tag          Tag is very important to message filtering.
     * @param body         Real data payload of this message.
     */
    public Message(String topic, String tag, byte[] body) {
        this.topic = topic;
        this.body = body;
        // setTag runs Validators.checkTag and stores the tag in SystemProperties before the
        // default properties are written.
        this.setTag(tag);
        setMessageProperties();
    }

    /**
     * The constructor is used internally to construct a message.
     *
     * @param topic        Topic or queue name this message belongs to.
     * @param body         Real data payload.
     * @param attr         message attr.
     * @param userAttr     User customized attr.
     */
    public Message(String topic, byte[] body, Map<String, Object> attr, String userAttr,
                   SystemProperties systemProperties, Map<String, String> properties) {
        // Assigns every part as given, with no default entries; properties may stay null, and the
        // lazy checks in the other methods then build an empty map.
        this.topic = topic;
        this.body = body;
        this.attr = attr;
        this.userAttr = userAttr;
        this.systemProperties = systemProperties;
        this.properties = properties;
    }

    /**
     * @Description 不建议使用
     */
    @Deprecated
    public Map<String, String> getProperties() {
        // Returns the live map, so changes made by the caller change this message; it is null if a
        // null map was passed to the six-argument constructor.
        return properties;
    }

    public SystemProperties getSystemProperties() {
        // Unlike most getters here, this one creates SystemProperties when it is absent, so a read
        // can change the object's state.
        if (null == systemProperties) {
            systemProperties = new SystemProperties();
        }
        return systemProperties;
    }

    public void setSystemProperties(SystemProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    public int getDelayTimeLevel() {
        if(systemProperties == null){
            return 0;
        }
        // A null delay level from SystemProperties is reported as 0, the same value returned when
        // SystemProperties is absent.
        return Optional.ofNullable(systemProperties.getDelayLevel()).orElse(0);
    }

    public void setDelayTimeLevel(int level) {
        if (null == systemProperties) {
            systemProperties = new SystemProperties();
        }
        systemProperties.setDelayLevel(level);
    }

    public int getReconsumeTimes() {
        if(systemProperties == null){
            return 0;
        }
        return systemProperties.getReconsumeTimes();
    }

    public void setReconsumeTimes(int reconsumeTimes) {
        if (null == systemProperties) {
            systemProperties = new SystemProperties();
        }
        systemProperties.setReconsumeTimes(reconsumeTimes);
    }

    public long getSendTime() {
        if(systemProperties == null){
            return 0;
        }
        return systemProperties.getSendTime();
    }

    public void setSendTime(long sendTime) {
        if (null == systemProperties) {
            systemProperties = new SystemProperties();
        }
        systemProperties.setSendTime(sendTime);
    }

    /**
     * 设置消息过期时间
     */
    public void setExpiry(int expire) {
        if (null == properties) {
            properties = new HashMap<>();
        }
        // No validator runs here, unlike persistence and priority; the int is stored as its
        // decimal string, so 30 becomes "30".
        properties.put(MessageConst.MESSAGE_EXPIRY, String.valueOf(expire));
    }

    /**
     * 设置发送消息中是否持久化字段
     */
    public void setPersistence(int persistence) {
        if (null == properties) {
            properties = new HashMap<>();
        }
        // The int becomes a string first because the validator takes a string; if it rejects the
        // value, IllegalArgumentException is thrown and the existing entry is left as it was.
        if (!Validators.checkPersistence(String.valueOf(persistence))) {
            throw new IllegalArgumentException("Parameter Exception! [0 non-persistent 1 persistent]");
        }
        properties.put(MessageConst.MESSAGE_PERSISTENCE, String.valueOf(persistence));
    }

    /**
     * 设置消息的优先级
     */
    public void setPriority(int priority) {
        if (null == properties) {
            properties = new HashMap<>();
        }
        // Same pattern as setPersistence: a value the priority validator rejects throws before the
        // entry is written, so the previous priority stays.
        if (!Validators.checkPriority(String.valueOf(priority))) {
            throw new IllegalArgumentException("Parameter Exception! [priority priority 0 - 9]");
        }
        properties.put(MessageConst.MESSAGE_PRIORITY, String.valueOf(priority));
    }

    void clearProperty(String name) {
        if (null != properties) {
            properties.remove(name);
        }
    }

    public String getProperty(String name) {
        // Creates an empty map even on a read; a name with no entry returns null.
        if (null == properties) {
            properties = new HashMap<>();
        }
        return this.properties.get(name);
    }


    public Map<String, Object> getAttr() {
        // Returns the live map and creates it if absent, so callers may add entries directly;
        // unlike putAttr, this does not clear userAttr.
        if (null == attr) {
            attr = new HashMap<>();
        }
        return attr;
    }

    public Object getAttr(String key) {
        // Does not create the map, so a missing map and a missing key both give null.
        return attr == null ? null : attr.get(key);
    }

    public void setAttr(Map<String, Object> attr) {
        this.attr = attr;
        this.userAttr = null;
    }

    public void putAttr(String key, Object value) {
        if (this.attr == null) {
            this.attr = new HashMap<>();
        }
        this.attr.put(key, value);
        this.userAttr = null;
    }

    public String getUserAttr() {
        return userAttr;
    }

    public void setUserAttr(String userAttr) {
        this.userAttr = userAttr;
        // Replaces any existing attr map with a new empty one, discarding the entries added
        // earlier.
        this.attr = new HashMap<>();
    }

    void putProperty(String name, String value) {
        if (null == properties) {
            properties = new HashMap<>();
        }
        this.properties.put(name, value);
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Deprecated
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isMessageIdAutoGeneration() {
        return messageIdAutoGeneration;
    }

    public void setMessageIdAutoGeneration(boolean messageIdAutoGeneration) {
        this.messageIdAutoGeneration = messageIdAutoGeneration;
    }

    public CommunicationMode getCommunicationMode(){
        if(systemProperties == null){
            return null;
        }
        return this.systemProperties.getCommunicationMode() ;
    }

    public void setCommunicationMode(CommunicationMode communicationMode){
        if(null == systemProperties){
            systemProperties = new SystemProperties();
        }
        systemProperties.setCommunicationMode(communicationMode);
    }

    /**
     * @Description 已经弃用此方法，需要使用：getTopic
     * @return
     */
    @Deprecated
    public String getTopicOrQueue() {
        return topic;
    }

    /**
     * @Description 摈弃的方法，使用setTopic
     * @param topicOrQueue
     */
    @Deprecated
    public void setTopicOrQueue(String topicOrQueue) {
        this.topic = topicOrQueue;
    }

    /**
     * Goes through getSystemProperties(), so unlike getMsgId it creates SystemProperties if it is
     * absent.
     */
    public String getMsgidOffset() {
        return getSystemProperties().getMsgidOffset();
    }

    public void setMsgidOffset(String msgidOffset) {
        getSystemProperties().setMsgidOffset(msgidOffset);
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        // setBody is the only method here that checks the flag; topic, tag and properties can
        // still change after nonModifiable().
        if(nonModifiable){
            throw new RuntimeException("message is sending, body can not be modified");
        }
        this.body = body;
    }

    @Override
    public String toString() {
        // attr shows userAttr when it is not blank and the map otherwise; the body is decoded with
        // the platform default charset.
        return "Message{" +
                "topic='" + topic + '\'' +
                ", properties=" + properties +
                ", systemProperties=" + (systemProperties != null ? systemProperties.toString() : null) +
                ", attr=" + (UtilAll.isBlank(userAttr) ? attr : userAttr) +
                ", body=" + (body == null ? null : new String(this.body)) +
                ", msgId='" + getMsgId() + '\'' +
                '}';
    }

    public void setDelayTime(long sec){
        if(null == systemProperties){
            systemProperties = new SystemProperties();
        }
        // Stores the deliver time that checkDelayTime returns for the given seconds, not sec
        // itself.
        systemProperties.setDeliverTime(Validators.checkDelayTime(sec));
    }

    @Deprecated
    public void setDelayTimeMs(long timeMs) {
        if (null == systemProperties) {
            systemProperties = new SystemProperties();
        }
        systemProperties.setDeliverTime(Validators.checkDelayTimeMs(timeMs));
    }

    public void setDeliveryTime(long timestamp) {
        if (null == systemProperties) {
            systemProperties = new SystemProperties();
        }
        // Unlike setDelayTime, the timestamp is checked and then stored unchanged; the check runs
        // after SystemProperties has been created.
        Validators.checkDeliverTime(timestamp);
        systemProperties.setDeliverTime(timestamp);
    }

    /**
     * @Description 获取此消息 延时时间
     * @return
     */
    public long getDeliverTime() {
       if(systemProperties == null){
           return 0 ;
       }
       return systemProperties.getDeliverTime();
    }

    public String getTag() {
        if(systemProperties == null){
            return null;
        }
        return systemProperties.getTag();
    }

    public void setTag(String tag) {
        Validators.checkTag(tag);
        if(null == systemProperties){
            systemProperties = new SystemProperties();
        }
        systemProperties.setTag(tag);
    }
}
