package com.pelbevia.client.consumer.listener;

import com.pelbevia.client.message.MessageExt;

import java.util.List;

/**
 * Listener of a push consumer: called on the consumer's consume threads with the messages pulled
 * for it (at most consumeMessageBatchMaxSize of them, all from one broker queue). An exception or a
 * null answer counts as RECONSUME_LATER.
 */
public interface MessageListener {

    /**
     * The list is read-only; on a retry the same message objects come again with a higher
     * reconsume count.
     */
    ConsumeStatus consumeMessage(List<MessageExt> msgs);
}
