package com.pelbevia.client.consumer.common;

import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumer ack request (command 2036): domain, topic, group and client id come from the common
 * fields, one ack entry is sent per offset.
 */
public class ConsumerAckRequest extends CommonMessage {
    /**
     * Starts empty and is null only when set so. Entries are sent in list order, one per offset.
     */
    private List<MessageOffset> offset = new ArrayList<>();

    public List<MessageOffset> getOffset() {
        return offset;
    }

    public void setOffset(List<MessageOffset> offset) {
        this.offset = offset;
    }
}
