/*
 * Holds one ACL account's rights within a single namespace: a default topic permission and a list
 * of Perms for named topics. The values are set once in the constructor and exposed only through
 * getters; BrokerAclAccount carries a list of these.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

/**
 * Permissions of an ACL account on one namespace: the default topic permission and per-topic permissions.
 */
public class NamespacePerms {
    private String name;
    private int defaultTopicPerm;
    private List<Perms> topicPerms;

    public NamespacePerms(String name, int defaultTopicPerm, List<Perms> topicPerms) {
        this.name = name;
        this.defaultTopicPerm = defaultTopicPerm;
        // The topic list is kept by reference, so this object and the caller share later changes
        // to it.
        this.topicPerms = topicPerms;
    }

    public String getName() {
        return name;
    }

    public int getDefaultTopicPerm() {
        return defaultTopicPerm;
    }

    public List<Perms> getTopicPerms() {
        return topicPerms;
    }

    @Override
    public String toString() {
        return "NamespacePerms{" +
                "name='" + name + '\'' +
                ", defaultTopicPerm=" + defaultTopicPerm +
                ", topicPerms=" + topicPerms +
                '}';
    }
}
