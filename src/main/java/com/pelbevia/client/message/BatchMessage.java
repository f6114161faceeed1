package com.pelbevia.client.message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Several messages sent in one send request. The producer group is carried here because the send
 * request names the sending group.
 */
public class BatchMessage {
    private final List<Message> messages;
    private String producerGroup;

    public BatchMessage(Collection<Message> messages) {
        // The collection is copied, so later changes to the passed collection do not reach the
        // batch. A null collection throws here.
        this.messages = new ArrayList<>(messages);
    }

    public List<Message> getMessages() {
        // This is the internal list itself, so changes made through it change the batch.
        return messages;
    }

    /**
     * Sum of the body lengths; a null body counts as 0.
     */
    public long getMessageBodyLength() {
        // The sum is a long, so large batches do not overflow int. A null element throws here.
        long length = 0;
        for (Message message : messages) {
            if (message.getBody() != null) {
                length += message.getBody().length;
            }
        }
        return length;
    }

    public String getProducerGroup() {
        return producerGroup;
    }

    public void setProducerGroup(String producerGroup) {
        this.producerGroup = producerGroup;
    }
}
