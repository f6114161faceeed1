/*
 * Pairs a consumer group name with its tag expression, as a mutable bean with setters and a
 * two-argument constructor.
 */
package com.pelbevia.client.remoting.body;

/**
 * Tag filter rule of a consumer group; subExpr lists tags as "T1||T2".
 */
public class GroupFilterRule {
    private String groupName;
    private String subExpr;

    /**
     * The no-argument constructor leaves both fields null; toString prints them as null until the
     * setters run.
     */
    public GroupFilterRule() {
    }

    public GroupFilterRule(String groupName, String subExpr) {
        this.groupName = groupName;
        this.subExpr = subExpr;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSubExpr() {
        return subExpr;
    }

    public void setSubExpr(String subExpr) {
        this.subExpr = subExpr;
    }

    @Override
    public String toString() {
        return "GroupFilterRule{" +
                "groupName='" + groupName + '\'' +
                ", subExpr='" + subExpr + '\'' +
                '}';
    }
}
