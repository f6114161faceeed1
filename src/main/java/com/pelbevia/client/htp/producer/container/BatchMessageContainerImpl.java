/*
 * Stores one batch's messages in a queue and their ResultFutures keyed by message id, growing the
 * inherited counters on each add. Readers get copies, so a later clear() does not empty a list or
 * map that a caller has already taken.
 */
package com.pelbevia.client.htp.producer.container;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.utils.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

public class BatchMessageContainerImpl extends AbstractBatchMessageContainer {

    private final ConcurrentLinkedQueue<Message> messages = new ConcurrentLinkedQueue<Message>();
    private final ConcurrentMap<String, ResultFuture> sendResultFutureMap = new ConcurrentHashMap<String, ResultFuture>(maxNumMessagesInBatch);


    @Override
    public boolean addMsg(Message msg, ResultFuture resultFuture, CommunicationMode communicationMode) {
        // The counters grow before the message is queued. The return value tells the caller
        // whether this add filled the batch.
        numMessagesInBatch.getAndIncrement();
        int messageSize = MessageUtil.getMessageSize(msg);
        currentBatchSizeBytes.addAndGet(messageSize);
        msg.setCommunicationMode(communicationMode);
        messages.add(msg);
        // A repeated message id replaces the earlier future, while both messages stay queued and
        // counted.
        sendResultFutureMap.put(msg.getMsgId(), resultFuture);
        return isBatchFull();
    }


    @Override
    public List<Message> getSendMessages() {
        return new ArrayList<Message>(messages);
    }


    @Override
    public Map<String, ResultFuture> getSendResultFutureMap() {
        return new HashMap<String, ResultFuture>(sendResultFutureMap);
    }

    @Override
    public void clear() {
        // Resets the counters too, so haveEnoughSpace and isBatchFull start from zero for the next
        // batch.
        messages.clear();
        sendResultFutureMap.clear();
        numMessagesInBatch.set(0);
        currentBatchSizeBytes.set(0);
    }

    @Override
    public boolean isEmpty() {
        return messages.isEmpty();
    }
}
