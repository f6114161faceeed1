/*
 * A CommonMessage subtype that wraps a list of MessageBuffer entries; the list is held by
 * reference and starts as null.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

public class MessageRequest extends CommonMessage {
    private List<MessageBuffer> messageRequest;

    public List<MessageBuffer> getMessageRequest() {
        return messageRequest;
    }

    public void setMessageRequest(List<MessageBuffer> messageRequest) {
        this.messageRequest = messageRequest;
    }
}
