/*
 * Holds one ACL account as a broker body: a user name and password, lists of group and namespace
 * permissions with a default value for each kind, and producer and consumer rate values. All eight
 * values are set in the single constructor and only read afterwards, since there are no setters.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

/**
 * An ACL account of a broker: credentials, default and per-group / per-namespace permissions, and the
 * producer and consumer rate limits (sent to brokers of version 2 and later).
 */
public class BrokerAclAccount {
    private String userName;
    private String password;
    /**
     * Both permission lists are stored by reference, not copied, so later changes to the caller's
     * lists show through here.
     */
    private List<Perms> groupPerms;
    private List<NamespacePerms> namespacePerms;
    private int defaultGroupPerm;
    private int defaultNamespacePerm;
    private long producerRateData;
    private long consumerRateData;

    /**
     * Arguments follow field order; the two int defaults and the two long rates sit next to each
     * other, so swapping two of the same type still compiles and stores them in the wrong fields.
     */
    public BrokerAclAccount(String userName, String password, List<Perms> groupPerms, List<NamespacePerms> namespacePerms, int defaultGroupPerm, int defaultNamespacePerm, long producerRateData, long consumerRateData) {
        this.userName = userName;
        this.password = password;
        this.groupPerms = groupPerms;
        this.namespacePerms = namespacePerms;
        this.defaultGroupPerm = defaultGroupPerm;
        this.defaultNamespacePerm = defaultNamespacePerm;
        this.producerRateData = producerRateData;
        this.consumerRateData = consumerRateData;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public List<Perms> getGroupPerms() {
        return groupPerms;
    }

    public List<NamespacePerms> getNamespacePerms() {
        return namespacePerms;
    }

    public int getDefaultGroupPerm() {
        return defaultGroupPerm;
    }

    public int getDefaultNamespacePerm() {
        return defaultNamespacePerm;
    }

    public long getProducerRateData() {
        return producerRateData;
    }

    public long getConsumerRateData() {
        return consumerRateData;
    }

    /**
     * The password is left out, since the account is logged.
     */
    @Override
    public String toString() {
        return "BrokerAclAccount{" +
                "userName='" + userName + '\'' +
                ", groupPerms=" + groupPerms +
                ", namespacePerms=" + namespacePerms +
                ", defaultGroupPerm=" + defaultGroupPerm +
                ", defaultNamespacePerm=" + defaultNamespacePerm +
                ", producerRateData=" + producerRateData +
                ", consumerRateData=" + consumerRateData +
                '}';
    }
}
