/*
 * Holds the count and byte limits of a producer batch and the running totals that subclasses grow
 * as messages are added. Callers check haveEnoughSpace before adding, and subclasses report
 * isBatchFull after adding. A count limit of zero or less means no count limit, and a byte limit
 * of zero or less means a 4194304-byte cap.
 */
package com.pelbevia.client.htp.producer.container;

import com.pelbevia.client.message.Message;
import com.pelbevia.client.utils.MessageUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractBatchMessageContainer implements BatchMessageContainerBase {

    protected int maxNumMessagesInBatch;
    protected int maxBytesInBatch;


    protected AtomicInteger numMessagesInBatch = new AtomicInteger(0);
    protected AtomicLong currentBatchSizeBytes = new AtomicLong(0);


    // without a configured byte limit a batch is capped at 4 MB
    @Override
    public boolean haveEnoughSpace(Message msg) {
        final int messageSize = MessageUtil.getMessageSize(msg);
        // Example: with a byte limit of 1000 and 900 bytes held, a 150-byte message makes 1050 and
        // fails. With a count limit of 10 and 10 messages held, the strict < also fails.
        return ((maxBytesInBatch <= 0 && (messageSize + currentBatchSizeBytes.get()) <= 4194304L) ||
                (maxBytesInBatch > 0 && (messageSize + currentBatchSizeBytes.get()) <= maxBytesInBatch)) &&
                (maxNumMessagesInBatch <= 0 || numMessagesInBatch.get() < maxNumMessagesInBatch);
    }


    protected boolean isBatchFull() {
        // Uses >= where haveEnoughSpace uses < or <=, so a batch that reaches a limit exactly
        // counts as full, such as at its tenth message under a limit of 10.
        return (maxBytesInBatch > 0 && currentBatchSizeBytes.get() >= maxBytesInBatch) ||
                (maxBytesInBatch <= 0 && currentBatchSizeBytes.get() >= 4194304L) ||
                (maxNumMessagesInBatch > 0 && numMessagesInBatch.get() >= maxNumMessagesInBatch);
    }


    @Override
    public int getNumMessagesInBatch() {
        return numMessagesInBatch.get();
    }

    @Override
    public long getCurrentBatchSize() {
        return currentBatchSizeBytes.get();
    }

    @Override
    public List<Message> getSendMessages(){
        // Subclasses that hold messages must override this, because the base has no message store.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setProducer(int batchMaxMsg,int maxBatchBytes){
        this.maxNumMessagesInBatch = batchMaxMsg;
        this.maxBytesInBatch = maxBatchBytes;
    }
}
