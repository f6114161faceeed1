package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Consumer progress query (command 2039): the domain and topic come from the common fields, plus
 * the group names asked about.
 */
public class QueryGroupProgressRequest extends CommonMessage {
    /**
     * Starts empty, so getGroupNames returns a list that can be added to. The setter may still put
     * null back.
     */
    private List<String> groupNames = new ArrayList<>();

    public List<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }
}
