package com.pelbevia.client.consumer.common;

/**
 * One subscription of a consumer: the topic and, for filtered subscriptions, the filter expression
 * and its type (for example tags or SQL).
 */
public class SubscriptionData {
    private String topic;
    private String subString;
    private String expressionType;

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

    @Override
    public String toString() {
        return "SubscriptionData{" +
                "topic='" + topic + '\'' +
                ", subString='" + subString + '\'' +
                ", expressionType='" + expressionType + '\'' +
                '}';
    }
}
