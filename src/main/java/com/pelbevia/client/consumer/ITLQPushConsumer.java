/*
 * Push-style consumer contract: register a message listener, subscribe to topics, start and shut
 * down. Consumption can be suspended and resumed, and messages can be acknowledged by hand.
 */
package com.pelbevia.client.consumer;

import com.pelbevia.client.consumer.listener.MessageListener;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;

public interface ITLQPushConsumer {

    /**
     * 开始消费
     */
    void start() throws TLQClientException, InterruptedException, RuntimeException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;

    /**
     * 结束消费
     */
    void shutdown();


    /**
     * 注册监听器
     * @param messageListener 消息监听器
     */
    void registerMessageListener(MessageListener messageListener);


    /**
     * 订阅全部消息不带过滤条件
     *
     * @param topic 订阅topic
     */
    void subscribe(String topic) throws TLQClientException;


    /**
     * Unlike subscribe, this method declares no checked exception.
     */
    void unsubscribe(String topic);


    /**
     * 挂起消费
     */
    void suspend();

    /**
     * 恢复消费
     */
    void resume();

    /**
     *手动提交消息
     * @param message 消息
     */
    void acknowledge(Message message) throws TLQClientException;

}
