/*
 * Adds the producer-side operations to the batch view: check room, add a message with its
 * ResultFuture, read the batch's messages and futures, and set the count and byte limits.
 */
package com.pelbevia.client.htp.producer.container;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.message.Message;

import java.util.List;
import java.util.Map;

public interface BatchMessageContainerBase extends BatchMessageContainer {

    boolean addMsg(Message msg, ResultFuture resultFuture, CommunicationMode communicationMode);

    boolean haveEnoughSpace(Message msg);

    List<Message> getSendMessages();

    Map<String, ResultFuture> getSendResultFutureMap();

    void setProducer(int batchMaxMsg, int maxBatchBytes);

}
