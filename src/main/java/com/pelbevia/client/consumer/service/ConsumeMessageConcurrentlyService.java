/*
 * Reports every finished batch to pushConsumerImpl.consumeDone with that batch's size, whether it
 * was consumed, given up, skipped for a dropped queue or rejected by a stopped executor.
 * submitConsumeRequest turns the pulled messages into ConsumeRequest tasks on consumeExecutor. A
 * task whose listener did not succeed goes through reconsumeLater, which raises each message's
 * reconsume count and then either gives the batch up or has the single scheduled thread put the
 * same batch back on consumeExecutor after the delay. Because a retry reuses the same message
 * objects, their counts build up across attempts.
 */
package com.pelbevia.client.consumer.service;

import com.pelbevia.client.consumer.ConsumeMessageService;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.common.ProcessQueue;
import com.pelbevia.client.consumer.impl.TLQPushConsumerImpl;
import com.pelbevia.client.consumer.listener.ConsumeStatus;
import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.trace.hook.ConsumeMessageContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calls the listener of a push consumer on consumeThreadNums threads, in no particular order: the
 * pulled messages are cut into batches of consumeMessageBatchMaxSize, each batch one task. A batch
 * the listener consumed is passed back to the consumer (which acknowledges it with auto ack); a
 * batch it did not consume (RECONSUME_LATER, null or an exception) is given to it again after
 * RECONSUME_DELAY_MS, until a message of it has been tried more than maxReconsumeTimes times (16
 * when not set), when the batch is given up and acknowledged (in either ack mode). Batches of a
 * dropped queue are skipped.
 */
public class ConsumeMessageConcurrentlyService implements ConsumeMessageService {
    private static final Logger log = LoggerFactory.getLogger(ConsumeMessageConcurrentlyService.class);

    /**
     * One second between a failed attempt and the next submit of the same batch.
     */
    private static final long RECONSUME_DELAY_MS = 1000L;
    /**
     * Used when getMaxReconsumeTimes is negative.
     */
    private static final int DEFAULT_MAX_RECONSUME_TIMES = 16;

    private final TLQPushConsumerImpl pushConsumerImpl;
    private final MessageListener messageListener;
    /**
     * Runs the listener; sized from consumeThreadNums.
     */
    private final ExecutorService consumeExecutor;
    /**
     * Holds only delayed resubmits, so waiting batches never occupy a consume thread.
     */
    private final ScheduledExecutorService scheduledExecutorService;

    public ConsumeMessageConcurrentlyService(TLQPushConsumerImpl pushConsumerImpl, MessageListener messageListener) {
        this.pushConsumerImpl = pushConsumerImpl;
        this.messageListener = messageListener;
        final String consumerId = pushConsumerImpl.getConsumerId();
        final AtomicInteger threadIndex = new AtomicInteger(0);
        // Math.max keeps at least one thread, since newFixedThreadPool rejects a size of zero or
        // less; e.g. consumeThreadNums 0 gives one thread.
        this.consumeExecutor = Executors.newFixedThreadPool(Math.max(1, pushConsumerImpl.getConsumer().getConsumeThreadNums()), r -> {
            Thread t = new Thread(r, "ConsumeMessageThread_" + consumerId + "_" + threadIndex.incrementAndGet());
            // Daemon threads do not keep the JVM running on their own.
            t.setDaemon(true);
            return t;
        });
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ConsumeMessageScheduledThread_" + consumerId);
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void shutdown(long awaitTerminateMillis) {
        // Stopped first and at once, so pending delayed retries are dropped and cannot be
        // resubmitted into the closing consume pool.
        this.scheduledExecutorService.shutdownNow();
        this.consumeExecutor.shutdown();
        try {
            // Queued and running batches get up to awaitTerminateMillis to finish before the
            // forced stop below.
            if (!this.consumeExecutor.awaitTermination(awaitTerminateMillis, TimeUnit.MILLISECONDS)) {
                log.warn("consume threads of [{}] still busy after {} ms", pushConsumerImpl.getConsumerId(), awaitTerminateMillis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Interrupts listener calls still running after the wait.
        this.consumeExecutor.shutdownNow();
    }

    @Override
    public void submitConsumeRequest(final List<MessageExt> msgs, final ProcessQueue processQueue,
                                     final TopicBrokerInfo brokerInfo, final boolean dispatchToConsume,
                                     final PullResult pullResult, TLQClientInstance clientInstance) {
        // An empty or null list is not reported to consumeDone.
        if (msgs == null || msgs.isEmpty()) {
            return;
        }
        // Messages not meant for the listener are only reported as done.
        if (!dispatchToConsume) {
            pushConsumerImpl.consumeDone(msgs.size());
            return;
        }
        // A batch size of zero or less is treated as 1.
        int batchSize = Math.max(1, pushConsumerImpl.getConsumer().getConsumeMessageBatchMaxSize());
        for (int i = 0; i < msgs.size(); i += batchSize) {
            // Copied out of the subList view so each batch is independent of msgs; e.g. 10
            // messages with batch size 4 give batches of 4, 4 and 2.
            List<MessageExt> batch = new ArrayList<>(msgs.subList(i, Math.min(msgs.size(), i + batchSize)));
            submit(new ConsumeRequest(batch, processQueue, brokerInfo));
        }
    }

    private void submit(ConsumeRequest request) {
        try {
            this.consumeExecutor.execute(request);
        } catch (RejectedExecutionException e) {
            log.warn("consumer [{}] is shutting down, {} messages not consumed", pushConsumerImpl.getConsumerId(), request.msgs.size());
            pushConsumerImpl.consumeDone(request.msgs.size());
        }
    }

    private void reconsumeLater(final ConsumeRequest request) {
        int max = pushConsumerImpl.getConsumer().getMaxReconsumeTimes();
        // Example: with max 16, a message whose count starts at 0 is given up on the failure that
        // makes its count 17.
        if (max < 0) {
            max = DEFAULT_MAX_RECONSUME_TIMES;
        }
        boolean giveUp = false;
        // Every message of the batch is counted, and one message over the limit gives up the whole
        // batch.
        for (MessageExt message : request.msgs) {
            message.setReconsumeTimes(message.getReconsumeTimes() + 1);
            if (message.getReconsumeTimes() > max) {
                giveUp = true;
            }
        }
        if (giveUp) {
            log.error("consumer [{}] gives up messages after {} reconsumes: {}", pushConsumerImpl.getConsumerId(), max, request.msgs);
            // Given-up messages are passed to the consumer before they are reported done.
            pushConsumerImpl.consumeGivenUp(request.brokerInfo, request.msgs);
            pushConsumerImpl.consumeDone(request.msgs.size());
            return;
        }
        try {
            // The scheduled task calls submit, so a consume pool that stopped meanwhile still
            // leads to consumeDone.
            this.scheduledExecutorService.schedule(() -> submit(request), RECONSUME_DELAY_MS, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // The scheduler was already shut down, so the batch will not be retried.
            pushConsumerImpl.consumeDone(request.msgs.size());
        }
    }

    private class ConsumeRequest implements Runnable {
        private final List<MessageExt> msgs;
        private final ProcessQueue processQueue;
        private final TopicBrokerInfo brokerInfo;

        ConsumeRequest(List<MessageExt> msgs, ProcessQueue processQueue, TopicBrokerInfo brokerInfo) {
            this.msgs = msgs;
            this.processQueue = processQueue;
            this.brokerInfo = brokerInfo;
        }

        @Override
        public void run() {
            // A dropped queue's batch is not given to the listener and is not retried.
            if (processQueue.isDropped()) {
                log.info("queue {} dropped, {} messages not consumed", brokerInfo, msgs.size());
                pushConsumerImpl.consumeDone(msgs.size());
                return;
            }
            ConsumeMessageContext context = null;
            // The trace context exists only when the consumer has hooks; a null context skips both
            // hook calls.
            if (pushConsumerImpl.hasHook()) {
                context = pushConsumerImpl.newConsumeMessageContext(brokerInfo, msgs);
                pushConsumerImpl.executeHookBefore(context);
            }
            ConsumeStatus status = null;
            try {
                // The listener gets a read-only view, so it cannot alter the list that a retry
                // will reuse.
                status = messageListener.consumeMessage(Collections.unmodifiableList(msgs));
            } catch (Throwable e) {
                log.warn("consumer [{}] listener failed on {} messages of {}", pushConsumerImpl.getConsumerId(), msgs.size(), brokerInfo, e);
            }
            if (status == null) {
                status = ConsumeStatus.RECONSUME_LATER;
            }
            if (context != null) {
                // Success is recorded before the after-hook runs; a null status already counts as
                // failure here.
                context.setSuccess(status == ConsumeStatus.CONSUME_SUCCESS);
                pushConsumerImpl.executeHookAfter(context);
            }
            if (status == ConsumeStatus.CONSUME_SUCCESS) {
                // Success is passed on with the trace context before the batch is reported done.
                pushConsumerImpl.consumeSucceeded(brokerInfo, msgs, context);
                pushConsumerImpl.consumeDone(msgs.size());
            } else {
                reconsumeLater(this);
            }
        }
    }
}
