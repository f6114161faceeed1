package com.pelbevia.client.common;

import java.util.List;

/**
 * The topics of one domain (namespace) as the name server lists them.
 */
public class DomainTopicSet {
    private String domain;
    private List<String> topics;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }

    /**
     * The domain under its client-side name.
     */
    public String getNamespace() {
        // This returns the same field as getDomain, so setDomain changes both.
        return domain;
    }

    @Override
    public String toString() {
        return "DomainTopicSet{" +
                "domain='" + domain + '\'' +
                ", topics=" + topics +
                '}';
    }
}
