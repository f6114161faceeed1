/*
 * Tracks one in-flight request identified by its opaque value. A sync caller blocks in
 * waitResponse until putResponse counts the latch down or the wait runs out. An async caller
 * instead gets its callback through executeInvokeCallback. Send failure, time-out and cause are
 * set through plain setters and read by whoever handles the result. Two compare-and-set flags make
 * the callback and the permit release take effect once, so repeated calls do nothing more.
 */
package com.pelbevia.client.remoting;

import com.pelbevia.client.remoting.protocol.RemotingCommand;
import io.netty.channel.Channel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One request waiting for its response. The callback runs at most once and the async permit is
 * given back at most once.
 */
public class ResponseFuture {
    private final int opaque;
    private final Channel processChannel;
    private final long timeoutMillis;
    private final InvokeCallback invokeCallback;
    private final Semaphore semaphore;
    /**
     * Taken at construction, so elapsed time counts from when the future was created.
     */
    private final long beginTimestamp = System.currentTimeMillis();
    private final CountDownLatch countDownLatch = new CountDownLatch(1);
    private final AtomicBoolean callbackDone = new AtomicBoolean(false);
    private final AtomicBoolean released = new AtomicBoolean(false);

    private volatile RemotingCommand responseCommand;
    /**
     * Starts true and changes only through setSendRequestOK.
     */
    private volatile boolean sendRequestOK = true;
    private volatile boolean timeout = false;
    private volatile Throwable cause;

    public ResponseFuture(Channel processChannel, int opaque, long timeoutMillis, InvokeCallback invokeCallback,
                          Semaphore semaphore) {
        this.processChannel = processChannel;
        this.opaque = opaque;
        this.timeoutMillis = timeoutMillis;
        this.invokeCallback = invokeCallback;
        this.semaphore = semaphore;
    }

    public void executeInvokeCallback() {
        // A null callback makes this a no-op. Otherwise the first caller to flip the flag runs the
        // callback, and later calls do nothing.
        if (invokeCallback != null && callbackDone.compareAndSet(false, true)) {
            invokeCallback.operationComplete(this);
        }
    }

    /** Gives the async permit back, once. */
    public void release() {
        // semaphore is null when no permit was taken. The flag keeps a second release from adding
        // a permit beyond the limit.
        if (semaphore != null && released.compareAndSet(false, true)) {
            semaphore.release();
        }
    }

    public RemotingCommand waitResponse(long timeoutMillis) throws InterruptedException {
        // The await result is ignored. On time-out this returns whatever responseCommand holds,
        // which is null when no response arrived, so callers must check for null.
        countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        return responseCommand;
    }

    public void putResponse(RemotingCommand responseCommand) {
        // The response is written before the latch counts down, so a waiter freed by the latch
        // sees it.
        this.responseCommand = responseCommand;
        countDownLatch.countDown();
    }

    public boolean isTimeout() {
        return timeout;
    }

    public void markTimeout() {
        this.timeout = true;
    }

    public int getOpaque() {
        return opaque;
    }

    public Channel getProcessChannel() {
        return processChannel;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public long getBeginTimestamp() {
        return beginTimestamp;
    }

    public InvokeCallback getInvokeCallback() {
        return invokeCallback;
    }

    public RemotingCommand getResponseCommand() {
        return responseCommand;
    }

    public boolean isSendRequestOK() {
        return sendRequestOK;
    }

    public void setSendRequestOK(boolean sendRequestOK) {
        this.sendRequestOK = sendRequestOK;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }
}
