/*
 * Maps each namespace name to the list of TopicInfo entries under it. The map is stored and
 * returned by reference and stays null until setNameSpaceTopicTable is called.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;
import java.util.Map;

/**
 * Topics of a broker, keyed by namespace.
 */
public class TopicList {
    private Map<String, List<TopicInfo>> namespaceTopicTable;

    public Map<String, List<TopicInfo>> getNamespaceTopicTable() {
        return namespaceTopicTable;
    }

    public void setNameSpaceTopicTable(Map<String, List<TopicInfo>> namespaceTopicTable) {
        this.namespaceTopicTable = namespaceTopicTable;
    }

    @Override
    public String toString() {
        return "TopicList{" +
                "namespaceTopicTable=" + namespaceTopicTable +
                '}';
    }
}
