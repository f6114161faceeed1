/*
 * A CommonMessage subtype that only holds a list of NsTopicGroup entries; the list is stored and
 * returned by reference and is null until set.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.remoting.body.NsTopicGroup;
import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

public class MessageConsumerStats extends CommonMessage {
    private List<NsTopicGroup> nsTopicGroupList;

    public List<NsTopicGroup> getNsTopicGroupList() {
        return nsTopicGroupList;
    }

    public void setNsTopicGroupList(List<NsTopicGroup> nsTopicGroupList) {
        this.nsTopicGroupList = nsTopicGroupList;
    }
}
