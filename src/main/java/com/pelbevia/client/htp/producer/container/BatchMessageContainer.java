/*
 * A batch that can be cleared, tested for emptiness and measured by message count and byte size.
 */
package com.pelbevia.client.htp.producer.container;

public interface BatchMessageContainer {
    void clear();

    boolean isEmpty();

    int getNumMessagesInBatch();

    long getCurrentBatchSize();
}
