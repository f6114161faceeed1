package com.pelbevia.client.consumer.common;

/**
 * One subscription of a consumer: the topic and, for filtered subscriptions, the filter expression
 * and its type (for example tags or SQL). An SQL subscription also keeps its parsed expression, which
 * the pulls of the consumer apply to the pulled messages.
 */
public class SubscriptionData {
    private String topic;
    /**
     * For an SQL subscription this holds the full SQL text; setSubString replaces what the
     * constructor was given.
     */
    private String subString;
    private String expressionType;
    /**
     * Volatile, because subscribeBySql sets it after the subscription exists, and pulls on other
     * threads read it without a lock.
     */
    private volatile SqlFilter sqlFilter;

    public SubscriptionData(String topic, String subString) {
        this.topic = topic;
        this.subString = subString;
    }

    public String getTopic() {
        return topic;
    }

    public void setSubString(String subString) {
        this.subString = subString;
    }

    public void setExpressionType(String expressionType) {
        this.expressionType = expressionType;
    }

    /**
     * The parsed SQL expression of an SQL subscription; null for other subscriptions.
     */
    public SqlFilter getSqlFilter() {
        return sqlFilter;
    }

    public void setSqlFilter(SqlFilter sqlFilter) {
        this.sqlFilter = sqlFilter;
    }

    @Override
    public String toString() {
        // The parsed filter is left out; subString already holds its text.
        return "SubscriptionData{" +
                "topic='" + topic + '\'' +
                ", subString='" + subString + '\'' +
                ", expressionType='" + expressionType + '\'' +
                '}';
    }
}
