/*
 * Carries the outcome of one batch send between the sending thread and the thread that reports the
 * result. putResult stores a result or an error and releases a one-shot latch. Sync callers block
 * in waitResponse, while instances built with a callback are answered through onSuccess or
 * onException. The timeout clock starts when the object is created.
 */
package com.pelbevia.client.htp.producer.container;

import com.pelbevia.client.exception.HTPException;
import com.pelbevia.client.producer.SendCallback;
import com.pelbevia.client.producer.SendResult;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ResultFuture {

    private final long timeoutMillis;

    /**
     * 开始发送批消息的时间戳
     */
    private final long beginTimestamp = System.currentTimeMillis();

    /**
     * 用来判断是否已收到发送结果
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    /**
     * true - 异步批量发送
     * false - 同步批量发送
     */
    private volatile boolean async = false;

    private volatile SendResult sendResult;

    private volatile Throwable exc;

    private volatile SendCallback sendCallback;

    /**
     * 消息发送结果判断
     */
    private volatile boolean sendResultOK = false;


    /**
     * 同步构造函数
     *
     * @param timeoutMillis 每个批次从开始发送到该批次发送完成的超时时间
     */
    public ResultFuture(final long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }


    /**
     * 异步构造函数
     *
     * @param timeoutMillis 每个批次从开始发送到该批次发送完成的超时时间
     * @param sendCallback  异步发送回调
     */
    public ResultFuture(final long timeoutMillis, final SendCallback sendCallback) {
        this.timeoutMillis = timeoutMillis;
        this.sendCallback = sendCallback;
        async = true;
    }

    /**
     * The fields are written before countDown, so a thread released from await sees them. Only the
     * first call releases the latch; later calls just overwrite the fields.
     */
    public void putResult(final SendResult sr, final Throwable th) {
        this.sendResult = sr;
        this.exc = th;
        countDownLatch.countDown();
    }

    public boolean isBatchTimeout() {
        // Measured from construction: with timeoutMillis 3000, this becomes true once more than
        // 3000 ms have passed.
        long diff = System.currentTimeMillis() - this.beginTimestamp;
        return diff > this.timeoutMillis;
    }

    public boolean isAsync() {
        return async;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public boolean isSendResultOK() {
        return sendResultOK;
    }

    public void setSendResultOK(boolean sendResultOK) {
        this.sendResultOK = sendResultOK;
    }

    /**
     * 同步方法
     * 等待发送结果直至超时，若发送出现异常则抛出异常
     */
    public SendResult waitResponse(long sendTimeout, long retryTimes) throws HTPException {
        try {
            // Waits the batch timeout plus one send timeout per retry, e.g. 3000 + 1000 × 2 = 5000
            // ms. If that runs out without putResult, exc is null and null is returned.
            this.countDownLatch.await(this.timeoutMillis + sendTimeout * retryTimes, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new HTPException(e.getMessage(), e);
        }
        if(this.exc != null) {
            throw new HTPException(this.exc.getMessage(), this.exc);
        } else {
            return sendResult;
        }
    }

    public void onSuccess(final SendResult sendResult) {
        // Valid only on instances from the callback constructor; the other constructor leaves
        // sendCallback null.
        this.sendCallback.onSuccess(sendResult);
    }


    public void onException(final Throwable e) {
        this.sendCallback.onException(e);
    }

}
