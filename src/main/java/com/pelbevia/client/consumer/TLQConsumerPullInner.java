/*
 * Pull-consumer extension adding auto-commit, pull timeout and broadcasting accessors.
 */
package com.pelbevia.client.consumer;

public interface TLQConsumerPullInner extends TLQConsumerInner {

    public boolean autoCommit();

    public long getPullTimeoutMs();

    public void setBroadCasting();
}
