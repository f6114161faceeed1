/*
 * Wraps HTPProducerImpl behind a configuration object, since the class extends ClientConfig and
 * hands itself to the impl, which shares this object's settings. Each constructor sets the name
 * server and any namespace, cluster and group, draws a producer id from
 * MessageIdUtils.getRandomUUID(16), and builds the impl last. Every send overload only picks a
 * CommunicationMode, a callback (null for sync and one-way) and a timeout before delegating. Calls
 * must run construct, configure, start, send, then shutdown.
 */
package com.pelbevia.client.htp.producer;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.htp.producer.impl.HTPProducerImpl;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.selector.SelectMessageQueue;
import com.pelbevia.client.trace.hook.SendMessageHook;
import com.pelbevia.client.utils.MessageIdUtils;

import java.util.Collection;
import java.util.List;

/**
 * HTP协议的生产者.
 * <p>
 * Created with the name server address ("tcp://ip:port"), started, then sends messages
 * synchronously, asynchronously (SendCallback) or one-way, single or in batches; shut down at the
 * end. For UDP one-way sends call setProtocolType(ProtocolType.UDP) after the name server is set
 * (setNamesrvAddr resets the protocol to TCP).
 */
public class HTPProducer extends ClientConfig {
    /**
     * HTP协议的发送实现.
     */
    protected final transient HTPProducerImpl htpProducerImpl;
    /**
     * 生产者组, 默认为DEFAULT_PRODUCER.
     */
    private String producerGroup = "DEFAULT_PRODUCER";
    /**
     * 生产者唯一id.
     */
    private final String producerId;
    /**
     * 发送超时时间:ms.
     */
    private long sendMsgTimeout = 3000L;
    /**
     * TCP下消息体加属性的最大字节数.
     */
    private int maxMessageSize = 4 * 1024 * 1024;
    /**
     * UDP下消息体加属性的最大字节数(一个数据报).
     */
    private int udpMaxMessageSize = 60 * 1024;
    /**
     * 单条发送是否也攒批发送.
     */
    private boolean autoBatch = false;
    /**
     * 一批的最大消息条数, <=0 不限.
     */
    private int batchMaxMessages = 0;
    /**
     * 一批的最大字节数, <=0 为4MB.
     */
    private int batchMaxBytes = 0;
    /**
     * 攒批模式下未满的批次最长等待时间:ms.
     */
    private long batchMaxDelayMs = 10L;

    private ModeType modeType;

    /**
     * 根据指定的名字服务器地址创建生产者.
     *
     * @param nameServer 名字服务地址, tcp://ip:port
     * @throws HTPException 地址格式错误
     */
    public HTPProducer(String nameServer) throws HTPException {
        // Runs first, so a malformed address throws HTPException before the producer id is drawn
        // or any HTPProducerImpl exists.
        setNamesrvAddr(nameServer);
        producerId = MessageIdUtils.getRandomUUID(16);
        // Built last so that HTPProducerImpl, given this, already sees the address, namespace,
        // cluster and group set above and the field defaults.
        htpProducerImpl = new HTPProducerImpl(this);
    }

    /**
     * Same order as the one-argument constructor, with the namespace applied between the address
     * and the id.
     */
    public HTPProducer(String nameServer, String namespace) throws HTPException {
        setNamesrvAddr(nameServer);
        setNamespace(namespace);
        producerId = MessageIdUtils.getRandomUUID(16);
        htpProducerImpl = new HTPProducerImpl(this);
    }

    public HTPProducer(String nameServer, String clusterName, String namespace, String producerGroup) throws HTPException {
        setNamesrvAddr(nameServer);
        setNamespace(namespace);
        setCluster(clusterName);
        // Assigned directly with no check, so passing null replaces the DEFAULT_PRODUCER default
        // with null.
        this.producerGroup = producerGroup;
        producerId = MessageIdUtils.getRandomUUID(16);
        htpProducerImpl = new HTPProducerImpl(this);
    }

    /**
     * 启动生产者.
     *
     * @throws HTPException 启动失败
     */
    public void start() throws HTPException {
        htpProducerImpl.start();
    }

    /**
     * 关闭生产者: 发出未发送的批次, 从broker注销.
     */
    public void shutdown() {
        htpProducerImpl.shutdown();
    }

    /**
     * 同步发送, 失败时按retryTimesWhenSendFailed换broker重试.
     */
    public SendResult send(Message msg) throws HTPException {
        // Uses the field default, so with no change a sync send waits up to 3000 ms per attempt as
        // handed to the impl.
        return htpProducerImpl.send(msg, CommunicationMode.SYNC, null, sendMsgTimeout);
    }

    /**
     * The given timeout applies to this call only; sendMsgTimeout stays unchanged.
     */
    public SendResult send(Message msg, long timeout) throws HTPException {
        return htpProducerImpl.send(msg, CommunicationMode.SYNC, null, timeout);
    }

    /**
     * 异步发送, 结果交给回调.
     */
    public void send(Message msg, SendCallback sendCallback) throws HTPException {
        // Returns once the send is handed to the impl; success or failure reaches only
        // sendCallback.
        htpProducerImpl.send(msg, CommunicationMode.ASYNC, sendCallback, sendMsgTimeout);
    }

    public void send(Message msg, SendCallback sendCallback, long timeout) throws HTPException {
        htpProducerImpl.send(msg, CommunicationMode.ASYNC, sendCallback, timeout);
    }

    /**
     * 单向发送(UDP协议下经UDP发送), 不等待broker应答.
     */
    public void sendOneway(Message msg) throws HTPException {
        // No callback is passed, yet sendMsgTimeout is still handed to the impl.
        htpProducerImpl.send(msg, CommunicationMode.ONEWAY, null, sendMsgTimeout);
    }

    /**
     * 批量同步发送, 按主题分批, 返回每条消息的结果(与输入顺序相同).
     */
    public List<SendResult> send(Collection<Message> msgs) throws HTPException {
        // Delegates to the impl's collection overload with a null callback, so results come back
        // as the returned list instead.
        return htpProducerImpl.send(msgs, null, sendMsgTimeout);
    }

    public List<SendResult> send(Collection<Message> msgs, long timeout) throws HTPException {
        return htpProducerImpl.send(msgs, null, timeout);
    }

    /**
     * 批量异步发送, 每条消息的结果各回调一次.
     */
    public void send(Collection<Message> msgs, SendCallback sendCallback) throws HTPException {
        // Unlike the single-message async form there is no timeout overload here; sendMsgTimeout
        // always applies.
        htpProducerImpl.send(msgs, sendCallback, sendMsgTimeout);
    }

    public void registerSendMessageHook(SendMessageHook hook) {
        htpProducerImpl.registerSendMessageHook(hook);
    }

    /**
     * 设置选择broker的策略, 默认轮询.
     */
    public void setSelectMessageQueue(SelectMessageQueue selectMessageQueue) {
        htpProducerImpl.setSelectMessageQueue(selectMessageQueue);
    }

    /**
     * 开启发送故障规避: 发送失败的broker暂时不被选择.
     */
    public void setSendLatencyFaultEnable(boolean sendLatencyFaultEnable) {
        // The flag lives on the impl's fault strategy, not on this config object, so it is set
        // through getFaultStrategy rather than a field here.
        htpProducerImpl.getFaultStrategy().setSendLatencyFaultEnable(sendLatencyFaultEnable);
    }

    @Override
    public void setRetryTimesWhenSendFailed(int retryTimesWhenSendFailed) {
        // Delegates unchanged to ClientConfig; the inherited value is the retry count that
        // synchronous send uses when switching brokers.
        super.setRetryTimesWhenSendFailed(retryTimesWhenSendFailed);
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
    }

    public String getProducerId() {
        return producerId;
    }

    public long getSendMsgTimeout() {
        return sendMsgTimeout;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    /**
     * Default is 4 * 1024 * 1024 = 4194304 bytes of body plus properties for TCP sends.
     */
    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public int getUdpMaxMessageSize() {
        return udpMaxMessageSize;
    }

    /**
     * Default is 60 * 1024 = 61440 bytes, the limit for a single UDP datagram.
     */
    public void setUdpMaxMessageSize(int udpMaxMessageSize) {
        this.udpMaxMessageSize = udpMaxMessageSize;
    }

    public boolean isAutoBatch() {
        return autoBatch;
    }

    /**
     * 单条发送也攒批: 满批或等待batchMaxDelayMs后发出. 需在start前设置.
     */
    public void setAutoBatch(boolean autoBatch) {
        this.autoBatch = autoBatch;
    }

    public int getBatchMaxMessages() {
        return batchMaxMessages;
    }

    public void setBatchMaxMessages(int batchMaxMessages) {
        // A value of zero or below places no count limit, so only batchMaxBytes and
        // batchMaxDelayMs close a batch.
        this.batchMaxMessages = batchMaxMessages;
    }

    public int getBatchMaxBytes() {
        // Returns the raw field, 0 by default; the 4 MB meaning of a non-positive value is not
        // applied here.
        return batchMaxBytes;
    }

    public long getBatchMaxDelayMs() {
        return batchMaxDelayMs;
    }

    @Deprecated
    public ModeType getModeType() {
        return modeType;
    }
}
