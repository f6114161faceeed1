/*
 * Sends messages for one producer group through a client instance shared via TLQClientManager, and
 * only after start has moved serviceState to RUNNING, which every send checks. A direct send
 * resolves the topic route, picks a broker through the fault strategy, and for sync sends retries
 * on other brokers while recording each broker's latency or isolation. When auto-batching is on,
 * sync and async sends instead enter a per-topic container. A container is drained when full, on a
 * fixed-delay timer, by a batch send or at shutdown, and each drained batch goes out
 * asynchronously. Its one result is then fanned out to a future per message, matched by message
 * id.
 */
package com.pelbevia.client.htp.producer.impl;

import com.pelbevia.client.config.XmlUtils;
import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.htp.producer.HTPProducer;
import com.pelbevia.client.htp.producer.container.BatchMessageContainerImpl;
import com.pelbevia.client.htp.producer.container.ResultFuture;
import com.pelbevia.client.latency.TLQFaultStrategy;
import com.pelbevia.client.message.BatchMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.TopicMapping;
import com.pelbevia.client.producer.SendBatchCallback;
import com.pelbevia.client.producer.SendBatchResult;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.producer.TopicPublishInfo;
import com.pelbevia.client.producer.selector.SelectMessageQueue;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.trace.AsyncTraceDispatcher;
import com.pelbevia.client.trace.TraceSwitch;
import com.pelbevia.client.trace.hook.SendMessageContext;
import com.pelbevia.client.trace.hook.SendMessageHook;
import com.pelbevia.client.trace.hook.SendMessageTraceHookImpl;
import com.pelbevia.client.utils.MessageIdUtils;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The producer behind HTPProducer: start/shutdown through the client instance, route lookup,
 * broker choice with fault avoidance, sync/async/one-way sends with retries, and batch sends that
 * collect messages per topic in a BatchMessageContainerImpl and complete one ResultFuture per
 * message. Message trace: when the name server turns it on, start registers a send trace hook (one
 * record per message after each send) and shutdown stops it.
 */
public class HTPProducerImpl implements TLQProducerInner {
    private static final Logger log = LoggerFactory.getLogger(HTPProducerImpl.class);

    /**
     * How long a broker that refused a delayed message is skipped for delayed messages.
     */
    private static final long DELAY_FAULT_MILLIS = 30000L;

    /**
     * Public facade whose settings (group, name server, batch limits, retry count, timeouts) are
     * read on each call; most getters below just delegate to it.
     */
    private final HTPProducer producer;

    /**
     * Per-broker latency and isolation records, keyed by broker unique id; written after each
     * direct attempt and read by both selection methods, with delayed-message refusals kept apart
     * through updateDelayItem.
     */
    private final TLQFaultStrategy faultStrategy = new TLQFaultStrategy();

    /**
     * Copy-on-write so the hook loops can iterate while shutdownTrace removes the trace hook from
     * another thread.
     */
    private final CopyOnWriteArrayList<SendMessageHook> sendMessageHookList = new CopyOnWriteArrayList<>();

    /**
     * topic -> messages waiting to be sent as one batch
     */
    private final ConcurrentMap<String, BatchMessageContainerImpl> batchContainerTable = new ConcurrentHashMap<>();

    /**
     * Passed as is to the fault strategy on every selection, so it is null there until
     * setSelectMessageQueue is called.
     */
    private volatile SelectMessageQueue selectMessageQueue;

    /**
     * Volatile because send threads read it through isRunning without a lock, while start and
     * shutdown write it under the instance monitor.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    /**
     * Assigned in start; still null if start failed before getOrCreateMQClientInstance, which is
     * why the START_FAILED branch of shutdown checks it.
     */
    private TLQClientInstance mQClientFactory;

    /**
     * Created only when auto-batching is on, otherwise null; shutdown checks for that.
     */
    private ScheduledExecutorService batchFlushService;

    /**
     * Set at start when the name server turns message trace on; null otherwise.
     */
    private volatile AsyncTraceDispatcher traceDispatcher;

    public HTPProducerImpl(HTPProducer producer) {
        this.producer = producer;
    }

    /**
     * Only a producer in CREATE_JUST can start; any other state, including a finished shutdown,
     * throws, so a producer cannot be restarted.
     */
    public synchronized void start() throws HTPException {
        switch (this.serviceState) {
            case CREATE_JUST:
                // The XML config replaces the client config before the name server address is
                // checked, so that address may come from the file.
                if (!Validators.isEmpty(producer.getConfigPath())) {
                    try {
                        producer.resetClientConfig(XmlUtils.readConfigXMLToDir(producer));
                    } catch (TLQClientException e) {
                        throw new HTPException(e.getMessage(), e);
                    }
                }
                if (Validators.isEmpty(producer.getNamesrvAddr())) {
                    throw new HTPException("NamesrvAddr cannot be empty!");
                }
                // Marked failed before any registration, so an exception from here on leaves
                // START_FAILED and shutdown can still unregister and stop the client instance.
                this.serviceState = ServiceState.START_FAILED;
                try {
                    Validators.checkGroup(producer.getProducerGroup());
                    this.mQClientFactory = TLQClientManager.getInstance().getOrCreateMQClientInstance(producer);
                    if (!this.mQClientFactory.registerProducer(producer.getProducerGroup(), this)) {
                        // Restored so start may be called again after choosing another group name;
                        // the client instance was not started on this path.
                        this.serviceState = ServiceState.CREATE_JUST;
                        throw new HTPException("The producer group [" + producer.getProducerGroup()
                                + "] has been created before, specify another name please.");
                    }
                    this.mQClientFactory.start();
                } catch (TLQClientException e) {
                    throw new HTPException(e.getMessage(), e);
                }
                // Trace and the instance's scheduled work start only after the client instance
                // itself started successfully.
                enableTrace();
                this.mQClientFactory.startWorkScheduledTask();
                if (producer.isAutoBatch()) {
                    this.batchFlushService = Executors.newSingleThreadScheduledExecutor(r -> {
                        Thread t = new Thread(r, "HTPProducerBatchFlush_" + producer.getProducerGroup());
                        t.setDaemon(true);
                        return t;
                    });
                    // scheduleWithFixedDelay rejects a delay of zero or less, so the value is
                    // floored at 1 ms: a batchMaxDelayMs of 0 or -5 gives a flush every 1 ms.
                    long delay = Math.max(1L, producer.getBatchMaxDelayMs());
                    this.batchFlushService.scheduleWithFixedDelay(this::flushAll, delay, delay, TimeUnit.MILLISECONDS);
                }
                // Set last, so isRunning rejects sends until every step above has finished.
                this.serviceState = ServiceState.RUNNING;
                log.info("the producer [{}] group [{}] start OK", getProducerId(), getProducerGroupName());
                break;
            default:
                throw new HTPException("The producer service state not OK, maybe started once, " + this.serviceState);
        }
    }

    /**
     * Only RUNNING and START_FAILED do work; CREATE_JUST and SHUTDOWN_ALREADY return quietly, so
     * repeated calls are harmless.
     */
    public synchronized void shutdown() {
        switch (this.serviceState) {
            case RUNNING:
                // Runs first, so messages still waiting in containers are handed to sendBatch
                // while the client instance is still started.
                flushAll();
                if (this.batchFlushService != null) {
                    // Stops future timer runs; a flush already in progress is not interrupted.
                    this.batchFlushService.shutdown();
                }
                this.mQClientFactory.unregisterProducer(getProducerGroupName());
                this.mQClientFactory.shutdown();
                shutdownTrace();
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                log.info("the producer [{}] group [{}] shutdown OK", getProducerId(), getProducerGroupName());
                break;
            // Start may have failed before or after the client instance was obtained, so it is
            // cleaned up only if it exists.
            case START_FAILED:
                if (this.mQClientFactory != null) {
                    this.mQClientFactory.unregisterProducer(getProducerGroupName());
                    this.mQClientFactory.shutdown();
                }
                shutdownTrace();
                this.serviceState = ServiceState.SHUTDOWN_ALREADY;
                break;
            default:
                break;
        }
    }

    /**
     * Like the consumers' enableTrace: a dispatcher for the producer group when the name server
     * turns message trace on, fed by a send trace hook.
     */
    private void enableTrace() {
        // The returned dispatcher is stored (null when trace stays off), and the lambda registers
        // a trace hook bound to the dispatcher it receives.
        this.traceDispatcher = TraceSwitch.startDispatcher(mQClientFactory, getProducerGroupName(),
                producer.getConnectTimeoutMills(), dispatcher -> registerSendMessageHook(new SendMessageTraceHookImpl(dispatcher)));
    }

    /**
     * Removes the send trace hook and sends what its dispatcher still has queued.
     */
    private void shutdownTrace() {
        // Read once into a local so the removal test and the shutdown use the same dispatcher.
        final AsyncTraceDispatcher dispatcher = this.traceDispatcher;
        if (dispatcher != null) {
            // Only the trace hook tied to this dispatcher is removed; hooks registered by callers
            // stay in the list.
            sendMessageHookList.removeIf(hook -> hook instanceof SendMessageTraceHookImpl
                    && ((SendMessageTraceHookImpl) hook).getTraceDispatcher() == dispatcher);
            dispatcher.shutdown();
            this.traceDispatcher = null;
        }
    }

    /**
     * Sync, or one-way when communicationMode is ONEWAY; async when a callback is given.
     */
    public SendResult send(Message msg, CommunicationMode communicationMode, SendCallback sendCallback, long timeout) throws HTPException {
        isRunning();
        try {
            Validators.checkMessage(msg, this);
            // The id is needed before batching, because completeBatch finds each message's future
            // by getMsgId.
            prepareMsgId(msg);
            // Auto-batching covers SYNC and ASYNC; ONEWAY always takes the direct path.
            if (producer.isAutoBatch() && communicationMode != CommunicationMode.ONEWAY) {
                // Body length plus attribute size is checked against the batch limit before the
                // message is queued, so an oversized message fails here rather than inside a
                // batch.
                Validators.checkBatchMessage(msg.getBody().length + Validators.getAttrMessageSize(msg), this);
                ResultFuture future = communicationMode == CommunicationMode.ASYNC
                        ? new ResultFuture(timeout, sendCallback) : new ResultFuture(timeout);
                addToBatch(msg, future, communicationMode);
                if (communicationMode == CommunicationMode.ASYNC) {
                    // Async callers get null; their callback runs from completeBatch once the
                    // batch result or error arrives.
                    return null;
                }
                // The caller blocks until its container is sent because it filled up, the timer
                // fired or another flush ran, so the wait can include up to the flush delay.
                return waitBatchResult(future, timeout);
            }
            return sendDefaultImpl(msg, communicationMode, sendCallback, timeout);
        } catch (TLQClientException e) {
            throw new HTPException(e.getMessage(), e);
        }
    }

    /**
     * Batch send: the messages are grouped per topic, sent as batches, and one result per message
     * is returned (sync) or given to the callback (async, callback != null).
     */
    public List<SendResult> send(Collection<Message> msgs, SendCallback sendCallback, long timeout) throws HTPException {
        isRunning();
        try {
            Validators.checkBatchMessage(msgs, this);
        } catch (TLQClientException e) {
            throw new HTPException(e.getMessage(), e);
        }
        // The presence of a callback alone chooses the mode, for every message in the collection.
        CommunicationMode mode = sendCallback == null ? CommunicationMode.SYNC : CommunicationMode.ASYNC;
        List<ResultFuture> futures = new ArrayList<>(msgs.size());
        Set<String> topics = new HashSet<>();
        // A container that reaches its limit while this loop adds messages is sent at once inside
        // addToBatch; the rest waits for the flushes below.
        for (Message msg : msgs) {
            prepareMsgId(msg);
            ResultFuture future = sendCallback == null ? new ResultFuture(timeout) : new ResultFuture(timeout, sendCallback);
            futures.add(future);
            topics.add(msg.getTopic());
            addToBatch(msg, future, mode);
        }
        // Each topic touched is flushed right away instead of waiting for the timer: five messages
        // on topics A and B lead to exactly two flush calls here.
        for (String topic : topics) {
            flush(topic);
        }
        if (sendCallback != null) {
            return null;
        }
        // Results follow the iteration order of msgs, because the futures list was filled in that
        // same order.
        List<SendResult> results = new ArrayList<>(futures.size());
        for (ResultFuture future : futures) {
            results.add(waitBatchResult(future, timeout));
        }
        return results;
    }

    private SendResult waitBatchResult(ResultFuture future, long timeout) throws HTPException {
        // A null result is treated as a timeout; the message uses the future's own timeout value.
        SendResult result = future.waitResponse(timeout, producer.getRetryTimesWhenSendFailed());
        if (result == null) {
            throw new HTPException("wait batch send result timeout " + future.getTimeoutMillis() + "ms");
        }
        return result;
    }

    /**
     * Throws TLQClientException for a missing route and HTPException when every attempt fails,
     * except for async sends with a callback, which get the error through onException.
     */
    private SendResult sendDefaultImpl(Message msg, CommunicationMode communicationMode, SendCallback sendCallback, long timeout)
            throws TLQClientException, HTPException {
        final long beginTimestamp = System.currentTimeMillis();
        // Delayed messages use selectBrokerForDelay, which skips brokers that recently refused a
        // delayed message.
        final boolean delay = Validators.delayMsg(msg);
        TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(msg.getTopic());
        if (topicPublishInfo == null || !topicPublishInfo.ok()) {
            // Error code 11012 is used both here and when no broker is available.
            throw new TLQClientException(11012, "No route info of this topic [" + msg.getTopic() + "], namespace [" + getDomain() + "]");
        }
        int retryTimes = producer.getRetryTimesWhenSendFailed();
        // Only SYNC retries: with retryTimesWhenSendFailed 2, SYNC makes up to 3 attempts, while
        // ASYNC and ONEWAY make exactly 1.
        int timesTotal = communicationMode == CommunicationMode.SYNC ? 1 + retryTimes : 1;
        // Passed back to selection so a retry prefers a broker other than the one that just
        // failed.
        String lastBrokerName = null;
        Exception exception = null;
        for (int times = 0; times < timesTotal; times++) {
            TopicBrokerInfo brokerInfo = delay ? selectBrokerForDelay(topicPublishInfo, lastBrokerName)
                    : selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, lastBrokerName);
            // No selectable broker ends the loop; if this happens on the first attempt, exception
            // is still null and is replaced by the 11012 error below.
            if (brokerInfo == null) {
                break;
            }
            lastBrokerName = brokerInfo.getBrokerName();
            // Time spent is counted from the start of the whole call, across attempts: with a
            // timeout of 3000 and 1200 ms already spent, the next attempt gets 1800 ms, and once
            // spent exceeds timeout the loop stops.
            long costTime = System.currentTimeMillis() - beginTimestamp;
            if (timeout < costTime) {
                exception = new TLQClientException("sendDefaultImpl call timeout", exception);
                break;
            }
            String addr = mQClientFactory.findBrokerAddressInPublish(brokerInfo);
            SendMessageContext context = null;
            long beginSend = System.currentTimeMillis();
            try {
                // A broker size limit of zero or less means no per-broker check.
                if (brokerInfo.getMsgLimitSize() > 0) {
                    Validators.checkBrokerSizeLimit(brokerInfo.getMsgLimitSize(), msg);
                }
                // The producer is registered with the chosen broker before each attempt.
                mQClientFactory.producerRegisterToBroker(brokerInfo, this);
                // The context is built only when hooks exist; failure paths rely on a null context
                // meaning there is nothing to notify.
                if (hasSendMessageHook()) {
                    context = new SendMessageContext();
                    context.setProducerGroup(getProducerGroupName());
                    context.setDomain(getDomain());
                    context.setBrokerAddr(addr);
                    context.setMessage(Collections.singletonList(msg));
                    executeSendMessageHookBefore(context);
                }
                SendResult sendResult = mQClientFactory.getMQClientAPIImpl().sendMessage(addr, brokerInfo, msg, timeout - costTime,
                        communicationMode, sendCallback, mQClientFactory, retryTimes, brokerInfo.getBrokerName(),
                        topicPublishInfo, context, this);
                // For ASYNC, the method returns right after sendMessage without recording latency
                // or calling the after hooks here; context and this are handed to sendMessage
                // instead.
                if (communicationMode != CommunicationMode.ASYNC) {
                    if (sendResult != null && sendResult.getBrokerName() == null) {
                        sendResult.setBrokerName(brokerInfo.getBrokerName());
                    }
                    // Success records the measured latency with isolation false.
                    updateFaultItem(brokerInfo.getBrokerUniqueId(), System.currentTimeMillis() - beginSend, false);
                    if (context != null) {
                        context.setSendResult(sendResult);
                        executeSendMessageHookAfter(context);
                    }
                }
                // The first attempt that does not throw ends the loop and the call.
                return sendResult;
            } catch (RemotingException e) {
                // A transport failure marks the broker isolated and lets the loop retry on another
                // broker, if attempts remain.
                updateFaultItem(brokerInfo.getBrokerUniqueId(), System.currentTimeMillis() - beginSend, true);
                log.warn("send message to broker [{}] failed, retry times {}: {}", addr, times, e.toString());
                exception = e;
                afterFailedAttempt(context, e);
            } catch (TLQBrokerException e) {
                updateFaultItem(brokerInfo.getBrokerUniqueId(), System.currentTimeMillis() - beginSend, true);
                log.warn("send message to broker [{}] failed, retry times {}: {}", addr, times, e.toString());
                exception = e;
                afterFailedAttempt(context, e);
                // On a not-registered code, this broker is dropped from the client's register
                // table for this producer, and the loop goes on to the next attempt.
                if (ResponseCode.CB_PRODUCER_NOT_REGISTER.getStateCode() == e.getResponseCode()) {
                    mQClientFactory.removeClientRegisterBrokerTableBroker(getProducerId(), brokerInfo);
                } else if (delay) {
                    // A delayed message refused by a broker marks that broker unavailable for
                    // delayed messages for DELAY_FAULT_MILLIS, then the loop retries.
                    faultStrategy.updateDelayItem(brokerInfo.getBrokerUniqueId(), System.currentTimeMillis(), DELAY_FAULT_MILLIS);
                } else if (ResponseCode.CB_RESOURCE_BUSY.getStateCode() != e.getResponseCode()) {
                    // Any broker code other than not-registered or resource-busy stops retrying at
                    // once, for non-delayed messages.
                    break;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into HTPException;
                // no further attempt is made.
                Thread.currentThread().interrupt();
                afterFailedAttempt(context, e);
                throw new HTPException("send message interrupted", e);
            } finally {
                // Runs after every attempt, whether it succeeded, threw or was retried.
                Validators.removeMessageSize();
            }
        }
        if (exception == null) {
            exception = new TLQClientException(11012, "No available broker nodes!");
        }
        // Only async sends with a callback report the error this way, and an exception thrown by
        // the callback is swallowed; every other case throws below.
        if (communicationMode == CommunicationMode.ASYNC && sendCallback != null) {
            try {
                sendCallback.onException(exception);
            } catch (Throwable ignored) {
            }
            return null;
        }
        throw new HTPException("send message failed after " + timesTotal + " attempt(s), topic [" + msg.getTopic() + "]: "
                + exception.getMessage(), exception);
    }

    /**
     * Lets after hooks see the failure; a null context means no hooks were registered when the
     * attempt began.
     */
    private void afterFailedAttempt(SendMessageContext context, Exception e) {
        if (context != null) {
            context.setException(e);
            executeSendMessageHookAfter(context);
        }
    }

    private void addToBatch(Message msg, ResultFuture future, CommunicationMode mode) {
        final String topic = msg.getTopic();
        // A topic's container is created on first use with the producer's batch message-count and
        // byte limits; no method here removes entries, so the table keeps one container per topic
        // used.
        BatchMessageContainerImpl container = batchContainerTable.computeIfAbsent(topic, t -> {
            BatchMessageContainerImpl c = new BatchMessageContainerImpl();
            c.setProducer(producer.getBatchMaxMessages(), producer.getBatchMaxBytes());
            return c;
        });
        Batch before = null;
        Batch full = null;
        // Batches are taken under the container lock but sent after leaving it, so the network
        // send never holds the lock that other senders and the timer need.
        synchronized (container) {
            // A message that does not fit a non-empty container makes the current contents go
            // first as their own batch, and the message then starts a new one.
            if (!container.isEmpty() && !container.haveEnoughSpace(msg)) {
                before = takeBatch(container);
            }
            // When addMsg returns true, the container is taken at once, including the message just
            // added.
            if (container.addMsg(msg, future, mode)) {
                full = takeBatch(container);
            }
        }
        // The earlier batch is sent before the one holding the new message, keeping their order.
        if (before != null) {
            sendBatch(topic, before);
        }
        if (full != null) {
            sendBatch(topic, full);
        }
    }

    /**
     * Called by the timer thread, by shutdown and through flush by batch sends; containers are
     * locked one at a time.
     */
    private void flushAll() {
        for (String topic : batchContainerTable.keySet()) {
            flush(topic);
        }
    }

    /**
     * An unknown topic or an empty container sends nothing.
     */
    private void flush(String topic) {
        BatchMessageContainerImpl container = batchContainerTable.get(topic);
        if (container == null) {
            return;
        }
        Batch batch = null;
        synchronized (container) {
            if (!container.isEmpty()) {
                batch = takeBatch(container);
            }
        }
        if (batch != null) {
            sendBatch(topic, batch);
        }
    }

    /**
     * Callers must hold the container's monitor, as all three do; the batch takes its messages and
     * future map, then the container is cleared for new messages.
     */
    private static Batch takeBatch(BatchMessageContainerImpl container) {
        Batch batch = new Batch(container.getSendMessages(), container.getSendResultFutureMap());
        container.clear();
        return batch;
    }

    /**
     * Sends one batch asynchronously; its result completes the ResultFuture of every message.
     */
    private void sendBatch(final String topic, final Batch batch) {
        // Declared outside the try so the catch blocks can still pass the failure to the after
        // hooks.
        SendMessageContext context = null;
        try {
            TopicPublishInfo topicPublishInfo = tryToFindTopicPublishInfo(topic);
            if (topicPublishInfo == null || !topicPublishInfo.ok()) {
                throw new TLQClientException(11012, "No route info of this topic [" + topic + "], namespace [" + getDomain() + "]");
            }
            // No lastBrokerName is given, since this method makes one attempt; the retry count is
            // passed on to sendBatchMessage instead.
            TopicBrokerInfo brokerInfo = selectOneMessageQueueForTopicPublishInfo(topicPublishInfo, null);
            if (brokerInfo == null) {
                throw new TLQClientException(11012, "No available broker nodes!");
            }
            if (brokerInfo.getMsgLimitSize() > 0) {
                // Each message is checked against the broker limit and its counted size summed,
                // then the sum is checked too, so three messages that each fit can still fail
                // together.
                int size = 0;
                for (Message message : batch.messages) {
                    size += Validators.checkBrokerSizeLimitNoTL(brokerInfo.getMsgLimitSize(), message);
                }
                Validators.checkBrokerSizeLimit(brokerInfo.getMsgLimitSize(), size);
            }
            mQClientFactory.producerRegisterToBroker(brokerInfo, this);
            String addr = mQClientFactory.findBrokerAddressInPublish(brokerInfo);
            BatchMessage batchMessage = new BatchMessage(batch.messages);
            batchMessage.setProducerGroup(getProducerGroupName());
            if (hasSendMessageHook()) {
                context = new SendMessageContext();
                context.setProducerGroup(getProducerGroupName());
                context.setDomain(getDomain());
                context.setBrokerAddr(addr);
                context.setMessage(batch.messages);
                executeSendMessageHookBefore(context);
            }
            // Both outcomes funnel into completeBatch, so every future of the batch is completed
            // exactly once from this path.
            SendBatchCallback callback = new SendBatchCallback() {
                @Override
                public void onSuccess(SendBatchResult sendBatchResult) {
                    completeBatch(batch, sendBatchResult, null);
                }

                @Override
                public void onException(Throwable e) {
                    completeBatch(batch, null, e);
                }
            };
            // Always ASYNC and always the producer's sendMsgTimeout, not the timeout of the send
            // call that queued each message.
            mQClientFactory.getMQClientAPIImpl().sendBatchMessage(addr,
                    brokerInfo.getBrokerName(), brokerInfo, batchMessage, producer.getSendMsgTimeout(),
                    CommunicationMode.ASYNC, callback, topicPublishInfo, mQClientFactory,
                    producer.getRetryTimesWhenSendFailed(), context, this);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            afterFailedAttempt(context, e);
            completeBatch(batch, null, e);
        } catch (Exception e) {
            log.error("send batch of topic [{}] failed", topic, e);
            afterFailedAttempt(context, e);
            completeBatch(batch, null, e);
        }
    }

    /**
     * With e set, every future gets the error; otherwise each gets its own SendResult built from
     * the batch status.
     */
    private void completeBatch(Batch batch, SendBatchResult sendBatchResult, Throwable e) {
        // The offset id map exists only when a batch result does.
        Map<String, String> offsetMsgIds = sendBatchResult == null ? null : sendBatchResult.getMsgIdToOffsetMsgId();
        for (Message msg : batch.messages) {
            ResultFuture future = batch.futures.get(msg.getMsgId());
            // A message without a future in the map is skipped and notified of nothing.
            if (future == null) {
                continue;
            }
            if (e != null) {
                future.putResult(null, e);
                // Callback exceptions are swallowed so one failing callback does not keep later
                // messages from completing.
                if (future.isAsync()) {
                    try {
                        future.onException(e);
                    } catch (Throwable ignored) {
                    }
                }
                continue;
            }
            SendStatus status = sendBatchResult.getSendStatus();
            SendResult sendResult;
            // The offset message id is attached only for SEND_OK and when the broker returned one
            // for this message id; otherwise the result carries status and id only.
            if (status == SendStatus.SEND_OK && offsetMsgIds != null && offsetMsgIds.get(msg.getMsgId()) != null) {
                sendResult = new SendResult(status, msg.getMsgId(), getClusterName(), offsetMsgIds.get(msg.getMsgId()));
            } else {
                sendResult = new SendResult(status, msg.getMsgId());
            }
            sendResult.setBrokerName(sendBatchResult.getBrokerName());
            // Marked before putResult, so a waiter that wakes on the result already sees the
            // success flag.
            future.setSendResultOK(status == SendStatus.SEND_OK);
            future.putResult(sendResult, null);
            if (future.isAsync()) {
                try {
                    future.onSuccess(sendResult);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private void prepareMsgId(Message msg) {
        // An id set by the caller is kept; ids are generated only when none is set and
        // auto-generation is on.
        if (msg.getMsgId() == null && producer.isMessageIdAutoGeneration()) {
            msg.setMsgId(MessageIdUtils.getRandomUUID(32));
        }
    }

    private TopicPublishInfo tryToFindTopicPublishInfo(String topic) {
        // A fresh mapping is built on each call from the producer's settings, with put/get fixed
        // at 0, and the topic is set on it afterwards.
        TopicMapping topicMapping = TopicMapping.getProducerTopicMapping(getDomain(), getModeType(), null, getPutGet(),
                getProducerId(), getProducerGroupName(), getClusterName());
        topicMapping.setTopic(topic);
        return mQClientFactory.tryToFindTopicPublishInfo(topicMapping);
    }

    /**
     * Throws rather than returning a value, so calling it is enough to reject work in any state
     * but RUNNING.
     */
    private void isRunning() throws HTPException {
        if (this.serviceState != ServiceState.RUNNING) {
            throw new HTPException("The producer service state not OK, " + this.serviceState);
        }
    }

    @Override
    public TopicBrokerInfo selectOneMessageQueueForTopicPublishInfo(TopicPublishInfo tpInfo, String lastBrokerName) {
        // Normal selection is left entirely to the fault strategy, given the current selector and
        // this producer's id.
        return this.faultStrategy.selectOneMessageQueue(tpInfo, this.selectMessageQueue, lastBrokerName, getProducerId());
    }

    @Override
    public TopicBrokerInfo selectBrokerForDelay(TopicPublishInfo tpInfo, String lastBrokerName) {
        // No brokers yields null, which ends the retry loop in sendDefaultImpl.
        if (tpInfo == null || tpInfo.getTopicBrokerInfos() == null || tpInfo.getTopicBrokerInfos().isEmpty()) {
            return null;
        }
        List<TopicBrokerInfo> brokers = tpInfo.getTopicBrokerInfos();
        // The topic's shared counter makes consecutive sends start at different brokers.
        int index = tpInfo.getSendWhichQueue().getAndIncrement();
        for (int i = 0; i < brokers.size(); i++) {
            // Math.abs(Integer.MIN_VALUE) stays negative, so the modulo can be negative and is
            // reset to 0. With 3 brokers and index 7, positions 1, 2 and 0 are tried.
            int pos = Math.abs(index++) % brokers.size();
            if (pos < 0) {
                pos = 0;
            }
            TopicBrokerInfo brokerInfo = brokers.get(pos);
            // A broker is taken only if it is open for delayed messages and is not the one the
            // last attempt used.
            if (this.faultStrategy.checkDelayBrokerIsAvailable(brokerInfo.getBrokerUniqueId())
                    && (lastBrokerName == null || !lastBrokerName.equals(brokerInfo.getBrokerName()))) {
                return brokerInfo;
            }
        }
        // When every broker is skipped, normal selection picks one anyway instead of giving up.
        return selectOneMessageQueueForTopicPublishInfo(tpInfo, lastBrokerName);
    }

    @Override
    public void updateFaultItem(String brokerUniqueId, long currentLatency, boolean isolation) {
        this.faultStrategy.updateFaultItem(brokerUniqueId, currentLatency, isolation);
    }

    /**
     * No duplicate check: a hook added twice runs twice.
     */
    public void registerSendMessageHook(final SendMessageHook hook) {
        this.sendMessageHookList.add(hook);
        log.info("register sendMessage Hook, {}", hook.hookName());
    }

    public boolean hasSendMessageHook() {
        return !this.sendMessageHookList.isEmpty();
    }

    /**
     * Each hook's exception is logged and skipped, so one failing hook neither blocks the others
     * nor fails the send.
     */
    public void executeSendMessageHookBefore(final SendMessageContext context) {
        for (SendMessageHook hook : this.sendMessageHookList) {
            try {
                hook.sendMessageBefore(context);
            } catch (Throwable e) {
                log.warn("sendMessageHook {} executeSendMessageHookBefore exception", hook.hookName(), e);
            }
        }
    }

    @Override
    public void executeSendMessageHookAfter(final SendMessageContext context) {
        for (SendMessageHook hook : this.sendMessageHookList) {
            try {
                hook.sendMessageAfter(context);
            } catch (Throwable e) {
                log.warn("sendMessageHook {} executeSendMessageHookAfter exception", hook.hookName(), e);
            }
        }
    }

    public TLQFaultStrategy getFaultStrategy() {
        return faultStrategy;
    }

    /**
     * Volatile, so the new selector is used from the next selection on any thread.
     */
    public void setSelectMessageQueue(SelectMessageQueue selectMessageQueue) {
        this.selectMessageQueue = selectMessageQueue;
    }

    @Override
    public String getProducerId() {
        return producer.getProducerId();
    }

    @Override
    public String getProducerGroupName() {
        return producer.getProducerGroup();
    }

    @Override
    public String getDomain() {
        return producer.getDomain();
    }

    @Override
    public String getClusterName() {
        return producer.getCluster();
    }

    @Override
    public ModeType getModeType() {
        return producer.getModeType();
    }

    @Override
    public int getPutGet() {
        // Always 0 for this producer; it is passed into each topic mapping built by
        // tryToFindTopicPublishInfo.
        return 0;
    }

    @Override
    public ProtocolType getProtocolType() {
        return producer.getProtocolType();
    }

    @Override
    public String getNamesrvAddr() {
        return producer.getNamesrvAddr();
    }

    @Override
    public int getMaxMessageSize() {
        return producer.getMaxMessageSize();
    }

    @Override
    public int getUdpMaxMessageSize() {
        return producer.getUdpMaxMessageSize();
    }

    /**
     * Messages of one batch with the ResultFuture of each message id.
     */
    private static class Batch {
        private final List<Message> messages;
        /**
         * Keyed by message id; completeBatch looks up each message's future here.
         */
        private final Map<String, ResultFuture> futures;

        Batch(List<Message> messages, Map<String, ResultFuture> futures) {
            this.messages = messages;
            this.futures = futures;
        }
    }
}
