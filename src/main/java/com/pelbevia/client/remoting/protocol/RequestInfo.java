package com.pelbevia.client.remoting.protocol;

import com.pelbevia.client.consumer.common.SqlFilter;
import com.pelbevia.client.remoting.common.CommonMessage;

import java.util.List;

/**
 * Client-side facts about a request that do not travel on the wire: the address it went to and the
 * domain, topic, group and client id of the message it was built from, plus the tag filter and the
 * SQL filter of a pull.
 */
public class RequestInfo {
    private String addr;
    private String domain;
    private String topic;
    private String group;
    private String clientId;
    private List<String> tagFilter;
    private SqlFilter sqlFilter;

    public RequestInfo() {
    }

    /**
     * The address stays null; only the message fields are taken.
     */
    public RequestInfo(CommonMessage message) {
        this(null, message);
    }

    /**
     * A null message leaves domain, topic, group and client id null, so only addr is set. The tag
     * and SQL filters are never filled here, only through their setters.
     */
    public RequestInfo(String addr, CommonMessage message) {
        this.addr = addr;
        if (message != null) {
            this.domain = message.getDomain();
            this.topic = message.getTopic();
            this.group = message.getGroupName();
            this.clientId = message.getClientId();
        }
    }

    public String getAddr() {
        return addr;
    }

    public String getDomain() {
        return domain;
    }

    public String getTopic() {
        return topic;
    }

    public String getGroup() {
        return group;
    }

    public String getClientId() {
        return clientId;
    }

    public List<String> getTagFilter() {
        return tagFilter;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show in this object.
     */
    public void setTagFilter(List<String> tagFilter) {
        this.tagFilter = tagFilter;
    }

    public SqlFilter getSqlFilter() {
        return sqlFilter;
    }

    public void setSqlFilter(SqlFilter sqlFilter) {
        this.sqlFilter = sqlFilter;
    }

    @Override
    public String toString() {
        return "RequestInfo{addr=" + addr + ", domain=" + domain + ", topic=" + topic + ", group=" + group
                + ", clientId=" + clientId + ", tagFilter=" + tagFilter + ", sqlFilter=" + sqlFilter + '}';
    }
}
