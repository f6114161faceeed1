package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

/**
 * Client instance query (command 2062); a null or empty id list asks for every client.
 */
public class MessageClientId extends CommonMessage {
    private List<String> clientIds;

    public List<String> getClientIds() {
        return clientIds;
    }

    /**
     * The list is stored as given, not copied. Null is allowed and asks for every client.
     */
    public void setClientIds(List<String> clientIds) {
        this.clientIds = clientIds;
    }
}
