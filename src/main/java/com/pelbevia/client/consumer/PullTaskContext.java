/*
 * Mutable holder handed to a pull task: the pull consumer and the delay before its next pull.
 */
package com.pelbevia.client.consumer;

public class PullTaskContext {
    /**
     * Defaults to 200 milliseconds until a task sets another value.
     */
    private int pullNextDelayTimeMillis = 200;
    private ITLQPullConsumer itlqPullConsumer;

    public int getPullNextDelayTimeMillis() {
        return pullNextDelayTimeMillis;
    }

    public void setPullNextDelayTimeMillis(int pullNextDelayTimeMillis) {
        this.pullNextDelayTimeMillis = pullNextDelayTimeMillis;
    }

    public ITLQPullConsumer getItlqPullConsumer() {
        return itlqPullConsumer;
    }

    public void setItlqPullConsumer(ITLQPullConsumer itlqPullConsumer) {
        this.itlqPullConsumer = itlqPullConsumer;
    }
}
