/*
 * Holds the connection, retry, heartbeat, identity, credential and TLS settings that clients
 * share. The constructor sets the defaults, and some setters validate or clamp their values.
 * Address setters accept only tcp-scheme addresses and fill in the network card used to resolve
 * them. Settings can also be applied in bulk in three ways: from a string-keyed Properties through
 * a table of per-key handlers built at construction, from parsed config file content, or by
 * copying from another ClientConfig. toString masks passwords so the whole object can be logged.
 */
package com.pelbevia.client.config;

import com.pelbevia.client.common.ClientType;
import com.pelbevia.client.common.NameServerAddressUtils;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.common.RemotingUtil;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.remoting.tls.TlsSystemConfig;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * 各个客户端的基本配置
 */

public class ClientConfig {
    /**
     * Serves both as the default connect timeout and as the lower bound that
     * setConnectTimeoutMills enforces, in milliseconds.
     */
    private static final int DEFAULT_CONNECT_TIME_OUT_MILLS = 3000;
    private static Logger log = LoggerFactory.getLogger(ClientConfig.class);
    /**
     * resetClientConfig(ClientConfigContent) applies file values only when the content's config
     * mode equals this string; any other mode leaves the configuration untouched.
     */
    private static final String configMode = "1";

    private String namesrvAddr;
    private String domain;
    private int userProxy;
    private String clientIP;
    private int clientCallbackExecutorThreads;
    private String clientId;
    private String cluster;
    private ProtocolType protocolType;
    private ClientType clientType;
    private int heartbeatWorkInterval; // MQProducer与TLQManager间心跳时间间隔 1000*45 单位毫秒
    private int heartbeatManagerInterval; // TLQManager自身心跳时间间隔 1000*60 单位毫秒
    @Deprecated
    private int heartbeatTopicUpdateInterval; // TLQManager管理的broker topi元数据与本地topic元数据比较间隔
    private int updateSubscriptionInterval;
    private boolean allowCreateTopicDelayed;
    private long connectTimeoutMills; // TLQ底层连接超时 缺省3秒
    private int retryTimesWhenSendFailed;
    private Integer managerReconnectCount;
    private Integer brokerReconnectCount; // TLQ连接重试次数
    private long pullTimeDelayMillsWhenException;
    @Deprecated
    private boolean checkFileMD5;
    /**
     * Network card used when resolving nameserver and broker addresses. The address setters fill
     * it in when it is blank, and setClientIP may set it.
     */
    private String netWorkCard;
    private String username;
    private String password;
    private boolean authorityIntercept;
    private long authorityFaultTime;
    private Integer brokerRouteReconnectCount; // 拉取broker路由信息当重试
    private int brokerRouteManagerInterval; // 临时分片刷新时间间隔 单位毫秒
    private int persistConsumerOffsetInterval;
    private boolean messageIdAutoGeneration;
    private int maxReconsumeTimes;
    private String deadLetterTopic; //死信topic
    private boolean topicDiffusion;
    private boolean attr2map;
    private boolean useTLS;
    private long waitInterval;
    private long initialDelay;
    private String configPath;//配置文件路径
    private boolean enbaleRouteRetry = true;

    @Deprecated
    public boolean isEnbaleRouteRetry() {
        return enbaleRouteRetry;
    }

    @Deprecated
    public void setEnbaleRouteRetry(boolean enbaleRouteRetry) {
        this.enbaleRouteRetry = enbaleRouteRetry;
    }

    /**
     * List of client configuration
     */
    public static final String HTP_SSL_CERTIFICATE = "HTP_SSL_CERTIFICATE";
    public static final String HTP_SSL_CERTIFICATE_KEY = "HTP_SSL_CERTIFICATE_KEY";
    public static final String HTP_SSL_VERIFY_SERVER = "HTP_SSL_VERIFY_SERVER";
    public static final String HTP_SSL_CA_CERTIFICATE = "HTP_SSL_CA_CERTIFICATE";
    public static final String HTP_SSL_SIGNATURE_CERTIFICATE = "HTP_SSL_SIGNATURE_CERTIFICATE";
    public static final String HTP_SSL_SIGNATURE_CERTIFICATE_KEY = "HTP_SSL_SIGNATURE_CERTIFICATE_KEY";
    public static final String HTP_SSL_CERTIFICATE_PASSWORD = "HTP_SSL_CERTIFICATE_PASSWORD";
    public static final String HTP_SSL_SIGNATURE_CERTIFICATE_PASSWORD = "HTP_SSL_SIGNATURE_CERTIFICATE_PASSWORD";
    /**
     * Set only through setSslProperties or by copying from another config. It is null by default,
     * and toString then prints it as an empty string.
     */
    private Properties sslProperties;
    /**
     * True from construction; closeFixedBrokerHeartbeat turns it off, and no method here turns it
     * back on.
     */
    private boolean fixedBrokerHeartbeat;

    /**
     * Field initializers, including configHandlers, run before this body, so the handler map
     * already exists when initClientConfigHandlers is called below.
     */
    public ClientConfig() {
        this.fixedBrokerHeartbeat = true;
        this.userProxy = 0;
        // The default client IP comes from the local address lookup; setClientIP replaces it after
        // its checks.
        this.clientIP = RemotingUtil.getLocalAddress();
        // One callback thread per available processor by default, e.g. 8 on an 8-core machine.
        this.clientCallbackExecutorThreads = Runtime.getRuntime().availableProcessors();
        this.cluster = "defaultCluster";
        this.protocolType = ProtocolType.TCP;
        this.clientType = ClientType.HEAVY;
        // These intervals are in milliseconds: 45000, 60000, 900000 and 80000 respectively.
        this.heartbeatWorkInterval = 1000 * 45;
        this.heartbeatManagerInterval = 1000 * 60;
        this.heartbeatTopicUpdateInterval = 1000 * 60 * 15;
        this.updateSubscriptionInterval = 1000 * 80;
        this.allowCreateTopicDelayed = true;
        this.connectTimeoutMills = DEFAULT_CONNECT_TIME_OUT_MILLS;
        this.retryTimesWhenSendFailed = 2;
        this.managerReconnectCount = 2;
        this.brokerReconnectCount = 2;
        this.pullTimeDelayMillsWhenException = 1000L;
        this.checkFileMD5 = false;
        // 20000 ms between queue checks and 2000 ms before the first check, matching the defaults
        // documented on setWaitInterval and setInitialDelay.
        this.waitInterval = 1000 * 20;
        this.initialDelay = 1000 * 2;
        this.authorityIntercept = true; //权限
        this.authorityFaultTime = 1000 * 30; //权限
        this.brokerRouteReconnectCount = 4;
        this.brokerRouteManagerInterval = 1000;
        this.persistConsumerOffsetInterval = 1000 * 5;
        this.messageIdAutoGeneration = true;
        this.maxReconsumeTimes = -1;
        this.topicDiffusion = true;
        this.attr2map = true;
        // The TLS default follows the system-wide TLS flag as read at construction time;
        // setSslProperties later forces it on.
        this.useTLS = TlsSystemConfig.tlsEnable;
        initClientConfigHandlers();
        // Random identifier that buildMQClientId combines with the IP; file reloads and config
        // copies can replace it.
        this.clientId = MessageIdUtils.getRandomUUID(32);
        this.domain = "defaultNameSpace";
    }

    /**
     * Combine clientIP & clientId into a new clientId
     */
    public String buildMQClientId() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClientIP());

        sb.append("@");
        sb.append(this.getClientId());

        return sb.toString();
    }

    public ProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(ProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getClientIP() {
        return clientIP;
    }

    public ClientType getClientType() {
        return clientType;
    }

    public void setClientType(ClientType clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) throws TLQClientException {
        // The network name returned by the check becomes the network card only when it is
        // non-blank; otherwise any card already set is kept.
        String network = NameServerAddressUtils.checkClientIP(clientIP);
        this.netWorkCard = UtilAll.isBlank(network)?this.netWorkCard:network;
        RemotingUtil.isLocalIPAvailable(clientIP);
        // The assignment comes last, so if either check throws, the previous client IP stays in
        // place.
        this.clientIP = clientIP;
    }

    /**
     * SDK自动动态更新配置文件
     */
    public ClientConfig resetClientConfig(ClientConfigContent content) throws TLQClientException {
        // Null content, or a config mode other than configMode, is ignored and this config is
        // returned unchanged.
        if (null != content && configMode.equals(content.getConfigMode())) {
            // The update time is read in seconds and stored in milliseconds, e.g. 45 becomes
            // 45000.
            this.heartbeatWorkInterval = (content.getUpdateTime().intValue() * 1000);
            // Throws for a non-tcp address. By then the heartbeat interval has already changed,
            // while the fields below keep their old values.
            setNamesrvAddrAndProtocolType(content.getManagerAddress());
            this.retryTimesWhenSendFailed = content.getMessageRepeatSendCount();
            this.managerReconnectCount = content.getManagerReconnectCount();
            this.brokerReconnectCount = content.getBrokerReconnectCount();
            this.clientId = content.getClientID();
        }
        return this;
    }

    /**
     * Copies only the listed settings from another config. Client IP, broker address, connect
     * timeout, the other intervals and the handler map stay as they are.
     */
    public void resetClientConfig(final ClientConfig cc) {
        this.clientId = cc.getClientId();
        this.netWorkCard = cc.getNetWorkCard();
        this.heartbeatWorkInterval = cc.getHeartbeatWorkInterval();
        this.retryTimesWhenSendFailed = cc.getRetryTimesWhenSendFailed();
        this.managerReconnectCount = cc.getManagerReconnectCount();
        this.brokerReconnectCount = cc.getBrokerReconnectCount();
        this.protocolType = cc.getProtocolType();
        this.domain = cc.getDomain();
        this.cluster = cc.getCluster();
        this.username = cc.getUsername();
        this.password = cc.getPassword();
        // Copied exactly as stored in the source, without the tcp check and resolution that
        // setNamesrvAddr applies.
        this.namesrvAddr = cc.getNamesrvAddr();
        this.deadLetterTopic = cc.getDeadLetterTopic();
        this.maxReconsumeTimes = cc.getMaxReconsumeTimes();
        this.useTLS = cc.isUseTLS();
        // The Properties reference is shared with the source, so later changes to that object show
        // in both configs. useTLS is copied as is rather than forced on as setSslProperties does.
        this.sslProperties = cc.getSslProperties();
    }

    /**
     * Returns this same instance, not a copy.
     */
    public ClientConfig getClientConfig() {
        return this;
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

    public int getUserProxy() {
        return userProxy;
    }

    public void setUserProxy(int userProxy) {
        // The value is validated in its decimal string form, and a rejected value throws before
        // the field changes. The exception message describes 0 as a normal node and 1 as an agent
        // node.
        if (!Validators.checkPersistence(String.valueOf(userProxy))) {
            throw new IllegalArgumentException("Parameter Exception! [0:Normal node 1: Agent node]");
        }
        this.userProxy = userProxy;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getBrokerAddr() {
        return brokerAddr;
    }

    /**
     * Goes through the same tcp check and resolution as the nameserver address.
     */
    public void setBrokerAddr(String brokerAddr) throws TLQClientException {
        setBrokerAddrAndProtocolType(brokerAddr);
    }

    public String getNetWorkCard() {
        return netWorkCard;
    }

    /**
     * Resolved broker address set by setBrokerAddr, or the empty string after setBrokerAddrEmpty;
     * it is null until one of them runs.
     */
    private String brokerAddr;

    private void setBrokerAddrAndProtocolType(String brokerAddr) throws TLQClientException {
        // NameServerAddressUtils takes the scheme from the address. Only tcp, in any letter case,
        // is accepted; any other scheme throws before a field changes.
        String protocolType = NameServerAddressUtils.getProtocolType(brokerAddr);
        if ("tcp".equalsIgnoreCase(protocolType)) {
            this.protocolType = ProtocolType.TCP;
            // The card is filled in only when blank, so one already set by setClientIP or by an
            // earlier address call takes precedence.
            if (UtilAll.isBlank(this.netWorkCard)) {
                this.netWorkCard = NameServerAddressUtils.getWorkCard(null);
            }
            // The stored value is the result resolved for this card, not the input string.
            this.brokerAddr = NameServerAddressUtils.nameServerAddressIP(brokerAddr, this.netWorkCard);
        } else {
            throw new TLQClientException("Nameserver address format error, format: [tcp://ip:port] or [tcp://hostname:port]!", null);
        }
    }

    public String getNamesrvAddr() {
        return namesrvAddr;
    }

    public void setNamesrvAddr(String namesrvAddr) throws TLQClientException {
        setNamesrvAddrAndProtocolType(namesrvAddr);
    }

    /**
     * Shared by setNamesrvAddr and resetClientConfig(ClientConfigContent). The protocol type
     * becomes TCP before resolution, so it is already set even if resolution then throws.
     */
    private void setNamesrvAddrAndProtocolType(String namesrvAddr) throws TLQClientException {
        String protocolType = NameServerAddressUtils.getProtocolType(namesrvAddr);
        if ("tcp".equalsIgnoreCase(protocolType)) {
            this.protocolType = ProtocolType.TCP;
            if (UtilAll.isBlank(this.netWorkCard)) {
                this.netWorkCard = NameServerAddressUtils.getWorkCard(null);
            }
            this.namesrvAddr = NameServerAddressUtils.nameServerAddressIP(namesrvAddr, this.netWorkCard);
        } else {
            throw new TLQClientException("Nameserver address format error, format: [tcp://ip:port] or [tcp://hostname:port]!", null);
        }
    }

    public int getClientCallbackExecutorThreads() {
        return clientCallbackExecutorThreads;
    }

    public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
        this.clientCallbackExecutorThreads = clientCallbackExecutorThreads;
    }

    public long getPullTimeDelayMillsWhenException() {
        return pullTimeDelayMillsWhenException;
    }

    /**
     * Protected like several setters here, so only this package and subclasses can change it.
     */
    protected void setPullTimeDelayMillsWhenException(long pullTimeDelayMillsWhenException) {
        this.pullTimeDelayMillsWhenException = pullTimeDelayMillsWhenException;
    }

    @Deprecated
    public String getDomain() {
        return domain;
    }

    @Deprecated
    public void setDomain(String domain) throws TLQClientException {
        // Validation runs first, so a rejected domain leaves the old one in place; setNamespace
        // also goes through here.
        Validators.checkDomain(domain);
        this.domain = domain;
    }

    public int getHeartbeatWorkInterval() {
        return heartbeatWorkInterval;
    }

    public void setHeartbeatWorkInterval(int heartbeatWorkInterval) {
        this.heartbeatWorkInterval = heartbeatWorkInterval;
    }

    public int getHeartbeatManagerInterval() {
        return heartbeatManagerInterval;
    }

    public void setHeartbeatManagerInterval(int heartbeatManagerInterval) {
        this.heartbeatManagerInterval = heartbeatManagerInterval;
    }

    @Deprecated
    public int getHeartbeatTopicUpdateInterval() {
        return heartbeatTopicUpdateInterval;
    }

    @Deprecated
    public void setHeartbeatTopicUpdateInterval(int heartbeatTopicUpdateInterval) {
        this.heartbeatTopicUpdateInterval = heartbeatTopicUpdateInterval;
    }

    public int getUpdateSubscriptionInterval() {
        return updateSubscriptionInterval;
    }

    protected void setUpdateSubscriptionInterval(int updateSubscriptionInterval) {
        this.updateSubscriptionInterval = updateSubscriptionInterval;
    }

    public boolean isAllowCreateTopicDelayed() {
        return allowCreateTopicDelayed;
    }

    protected void setAllowCreateTopicDelayed(boolean allowCreateTopicDelayed) {
        this.allowCreateTopicDelayed = allowCreateTopicDelayed;
    }

    public int getRetryTimesWhenSendFailed() {
        return retryTimesWhenSendFailed;
    }

    protected void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        this.retryTimesWhenSendFailed = retryTimesWhenSendFailed;
    }

    @Deprecated
    public boolean isCheckFileMD5() {
        return checkFileMD5;
    }

    @Deprecated
    public void setCheckFileMD5(boolean checkFileMD5) {
        this.checkFileMD5 = checkFileMD5;
    }

    public long getConnectTimeoutMills() {
        return connectTimeoutMills;
    }

    //不能小于defalt
    public void setConnectTimeoutMills(long connectTimeoutMills) {
        // Values below 3000 ms are raised to 3000, e.g. 1000 becomes 3000 and 5000 stays 5000.
        this.connectTimeoutMills = Math.max(connectTimeoutMills, DEFAULT_CONNECT_TIME_OUT_MILLS);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getBrokerRouteReconnectCount() {
        return brokerRouteReconnectCount;
    }

    public void setBrokerRouteReconnectCount(Integer brokerRouteReconnectCount) {
        // Counts below 1 are stored as 1, e.g. 0 or -3 become 1 and 4 stays 4. A null argument
        // throws NullPointerException when it is unboxed for the comparison.
        if (brokerRouteReconnectCount < 1) {
            this.brokerRouteReconnectCount = 1;
        }
        if (brokerRouteReconnectCount >= 1) {
            this.brokerRouteReconnectCount = brokerRouteReconnectCount;
        }
    }

    public int getBrokerRouteManagerInterval() {
        return brokerRouteManagerInterval;
    }

    public void setBrokerRouteManagerInterval(int brokerRouteManagerInterval) {
        this.brokerRouteManagerInterval = brokerRouteManagerInterval;
    }

    public int getPersistConsumerOffsetInterval() {
        return persistConsumerOffsetInterval;
    }

    public void setPersistConsumerOffsetInterval(int persistConsumerOffsetInterval) {
        this.persistConsumerOffsetInterval = persistConsumerOffsetInterval;
    }

    public boolean isMessageIdAutoGeneration() {
        return messageIdAutoGeneration;
    }

    protected void setMessageIdAutoGeneration(boolean messageIdAutoGeneration) {
        this.messageIdAutoGeneration = messageIdAutoGeneration;
    }

    public int getMaxReconsumeTimes() {
        return maxReconsumeTimes;
    }

    /**
     * 设置消息的最大重试次数，即如果消息重试超过指定次数就不在重试，投递到死信队列
     *
     * @param maxReconsumeTimes 消息最多重试次数
     */
    protected void setMaxReconsumeTimes(int maxReconsumeTimes) {
        // A rejected value throws before assignment; the default set in the constructor is -1.
        if (!Validators.checkMaxReconsumeTimes(maxReconsumeTimes)) {
            throw new IllegalArgumentException("Parameter exception! 【 Maximum retry times cannot be greater than 32】");
        }
        this.maxReconsumeTimes = maxReconsumeTimes;
    }

    public String getDeadLetterTopic() {
        return deadLetterTopic;
    }

    protected void setDeadLetterTopic(String deadLetterTopic) {
        this.deadLetterTopic = deadLetterTopic;
    }

    public void setNamespace(String namespace) throws TLQClientException {
        setDomain(namespace);
    }

    public boolean getTopicDiffusion() {
        return this.topicDiffusion;
    }

    protected void setTopicDiffusion(boolean flag) {
        this.topicDiffusion = flag;
    }

    public boolean getAttr2map() {
        return this.attr2map;
    }

    protected void setAttr2map(boolean flag) {
        this.attr2map = flag;
    }

    /**
     * This setter and the next store the empty string directly, skipping the tcp check and
     * resolution that the address setters apply.
     */
    public void setBrokerAddrEmpty() {
        this.brokerAddr = "";
    }

    public void setNameserverAddrEmpty() {
        this.namesrvAddr = "";
    }

    public long getWaitInterval() {
        return waitInterval;
    }

    /**
     * 设置PUSH模式消费端监控queue的间隔时间，单位毫秒，默认为20000ms
     */
    public void setWaitInterval(long waitInterval) {
        this.waitInterval = waitInterval;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    /**
     * 设置PUSH模式消费端建立完连接后到第一次监控queue的初始延迟时间，单位毫秒，默认为2000ms
     */
    public void setInitialDelay(long initialDelay) {
        this.initialDelay = initialDelay;
    }

    public void setInitialRequestIdValue(int id) {
        // Sets the counter obtained through RemotingCommand's static accessor, so the value is not
        // tied to this config instance.
        RemotingCommand.getRequestId().set(id);
    }

    public boolean getAuthorityIntercept() {
        return authorityIntercept;
    }

    public void setAuthorityIntercept(boolean authorityIntercept) {
        this.authorityIntercept = authorityIntercept;
    }

    public long getAuthorityFaultTime() {
        return authorityFaultTime;
    }

    public void setAuthorityFaultTime(long authorityFaultTime) {
        this.authorityFaultTime = authorityFaultTime;
    }

    public boolean isUseTLS() {
        return useTLS;
    }

    public Properties getSslProperties() {
        return sslProperties;
    }

    public void setSslProperties(Properties sslProperties) {
        // Supplying any SSL properties, even null, switches TLS on.
        this.useTLS = true;
        this.sslProperties = sslProperties;
    }

    public boolean isFixedBrokerHeartbeat() {
        return fixedBrokerHeartbeat;
    }

    public void closeFixedBrokerHeartbeat() {
        this.fixedBrokerHeartbeat = false;
    }

    public boolean accountExist() {
        // True only when both username and password are non-blank.
        return UtilAll.isNotBlank(username) && UtilAll.isNotBlank(password);
    }

    @Override
    public String toString() {
        // The account password prints as ****** when set and as null when not. SSL keys follow the
        // key set's iteration order, which is not guaranteed.
        return "ClientConfig{" +
                "namesrvAddr='" + namesrvAddr + '\'' +
                ", domain='" + domain + '\'' +
                ", userProxy=" + userProxy +
                ", clientIP='" + clientIP + '\'' +
                ", clientCallbackExecutorThreads=" + clientCallbackExecutorThreads +
                ", configPath='" + configPath + '\'' +
                ", clientId='" + clientId + '\'' +
                ", protocolType=" + protocolType +
                ", clientType=" + clientType +
                ", heartbeatWorkInterval=" + heartbeatWorkInterval +
                ", heartbeatManagerInterval=" + heartbeatManagerInterval +
                ", heartbeatTopicUpdateInterval=" + heartbeatTopicUpdateInterval +
                ", connectTimeoutMills=" + connectTimeoutMills +
                ", retryTimesWhenSendFailed=" + retryTimesWhenSendFailed +
                ", managerReconnectCount=" + managerReconnectCount +
                ", brokerReconnectCount=" + brokerReconnectCount +
                ", pullTimeDelayMillsWhenException=" + pullTimeDelayMillsWhenException +
                ", checkFileMD5=" + checkFileMD5 +
                ", username='" + username + '\'' +
                ", password='" + (password != null ? "******" : null) + '\'' +
                ", brokerRouteReconnectCount=" + brokerRouteReconnectCount +
                ", brokerRouteManagerInterval=" + brokerRouteManagerInterval +
                ", maxReconsumeTimes=" + maxReconsumeTimes +
                ", deadLetterTopic=" + deadLetterTopic +
                ", useTLS=" + useTLS +
                // SSL values whose key names a password are masked like the account password.
                ", sslProperties=" + (sslProperties != null ? sslProperties.stringPropertyNames().stream()
                        .map(k -> k + "=" + (k.toLowerCase().contains("password") ? "******" : sslProperties.getProperty(k)))
                        .collect(Collectors.joining(", ", "{", "}")) : "") +
                '}';
    }

    /**
     * Maps a configuration key to the setter that applies its string value.
     * initClientConfigHandlers fills it and addConfigHandlers extends it. Its size caps how many
     * properties loadConfigHandlers accepts.
     */
    private final Map<String, Consumer<String>> configHandlers = new HashMap<>();

    private void initClientConfigHandlers(){
        // Setters that throw the checked TLQClientException are wrapped to fit Consumer and
        // rethrow as HTPException with the same message and cause.
        configHandlers.put("htp.nameserver.addr", value -> {
            try {
                ClientConfig.this.setNamesrvAddr(value);
            } catch (TLQClientException e) {
                throw new HTPException(e.getMessage(), e);
            }
        });
        configHandlers.put("htp.cluster", ClientConfig.this::setCluster);
        configHandlers.put("htp.namespace", value -> {
            try {
                ClientConfig.this.setNamespace(value);
            } catch (TLQClientException e) {
                throw new HTPException(e.getMessage(), e);
            }
        });
        configHandlers.put("htp.username", ClientConfig.this::setUsername);
        configHandlers.put("htp.password", ClientConfig.this::setPassword);
        // Long.parseLong throws NumberFormatException on non-numeric text, and a parsed value is
        // still raised to the 3000 ms floor.
        configHandlers.put("htp.connect.timeout.ms", value -> ClientConfig.this.setConnectTimeoutMills(Long.parseLong(value)));
    }

    protected void addConfigHandlers(String key, Consumer<String> value){
        // A key already present is replaced, so a subclass can override a built-in handler.
        this.configHandlers.put(key, value);
    }

    protected void loadConfigHandlers(Properties properties){
        // Rejects the whole set, before applying anything, when it has more entries than known
        // keys, e.g. 7 properties against the 6 built-in handlers. A set of equal or smaller size
        // can still hold an unknown key, which is caught below.
        if(properties.size() > configHandlers.size()){
            throw new HTPException("properties size has exceeded the currently supported number of configuration items");
        }
        // Entries are applied in Properties iteration order. One that fails stops the loop, and
        // entries handled before it stay applied.
        properties.forEach((k, v) -> {
            // The lookup uses the raw property key, so only String keys equal to a registered name
            // match.
            Consumer<String> consumer = configHandlers.get(k);
            if(consumer != null){
                try {
                    // Any exception from a handler, including HTPException from the wrapped
                    // setters, is rewrapped with the key named in the message.
                    consumer.accept(v.toString());
                } catch (Exception e){
                    throw new HTPException("Load config processing failed: [" + k + "]", e);
                }
            }else {
                // Unknown keys are treated as errors rather than skipped.
                throw new HTPException(this.getClass().getName() + " is not supported the setting：[" + k + "]");
            }
        });
    }
}
