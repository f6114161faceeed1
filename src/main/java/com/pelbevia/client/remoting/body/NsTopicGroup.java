/*
 * Names a consumer group on a topic within a namespace, as a mutable bean with one getter and
 * setter per part and no checks on the values.
 */
package com.pelbevia.client.remoting.body;

/**
 * A namespace, topic and consumer group triple.
 */
public class NsTopicGroup {
    private String namespace;
    private String topic;
    private String group;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    public String toString() {
        // All three parts are quoted in the output; a part that was never set prints as null.
        return "NsTopicGroup{" +
                "namespace='" + namespace + '\'' +
                ", topic='" + topic + '\'' +
                ", group='" + group + '\'' +
                '}';
    }
}
