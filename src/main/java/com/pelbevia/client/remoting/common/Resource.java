/*
 * Domain and topic pair with value equality, so two instances with equal fields are equal and hash
 * alike, which makes them usable as set and map keys.
 */
package com.pelbevia.client.remoting.common;

import java.util.Objects;

/**
 * A topic together with its domain (namespace).
 */
public class Resource {
    private String domain;
    private String topic;

    public Resource() {
    }

    public Resource(String domain, String topic) {
        this.domain = domain;
        this.topic = topic;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses and gives false for null.
        if (!(o instanceof Resource)) {
            return false;
        }
        Resource that = (Resource) o;
        // Objects.equals treats two nulls as equal, so an empty Resource() equals another empty
        // one.
        return Objects.equals(domain, that.domain) && Objects.equals(topic, that.topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, topic);
    }

    @Override
    public String toString() {
        return "Resource{" +
                "domain='" + domain + '\'' +
                ", topic='" + topic + '\'' +
                '}';
    }
}
