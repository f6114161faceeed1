/*
 * Mutable namespace and topic pair. It does not override equals or hashCode, so unlike Resource,
 * two instances with the same values count as different keys in sets and maps.
 */
package com.pelbevia.client.remoting.body;

/**
 * A topic together with its namespace.
 */
public class TopicNamespace {
    private String namespace;
    private String topic;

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

    @Override
    public String toString() {
        return "TopicNamespace{" +
                "namespace='" + namespace + '\'' +
                ", topic='" + topic + '\'' +
                '}';
    }
}
