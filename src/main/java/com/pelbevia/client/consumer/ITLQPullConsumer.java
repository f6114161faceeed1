package com.pelbevia.client.consumer;

import com.pelbevia.client.common.BrokerSelector;
import com.pelbevia.client.common.NodeRollPolicy;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.listener.TopicBrokerListener;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;

import java.io.IOException;
import java.util.Set;

/**
 * Pull-style consumer; the caller drives each fetch and, where needed, commits progress with
 * consumerCommitAck or acknowledge.
 */
public interface ITLQPullConsumer {

    /**
     * 开始消费
     */
    void start() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;

    /**
     * 结束消费
     */
    void shutdown();

    /**
     * 订阅全部消息不带过滤条件
     *
     * @param topic 订阅topic
     */
    void subscribe(String topic) throws TLQClientException;


    /**
     * 订阅带过滤条件的topic消息
     * <p>
     * The expression (e.g. {@code a > 1}) is over the messages' user properties and is applied in the
     * client: pulls drop the messages that do not match and acknowledge them.
     *
     * @param topic     订阅topic
     * @param fullSql   带过滤条件的sql语句
     * @throws TLQClientException when the expression is empty or cannot be parsed
     */
    void subscribeBySql(String topic,String fullSql) throws TLQClientException;

    /**
     * 拉取消息
     * @param pullType pullType
     * @param offset   offset
     * @param maxNums  maxNums
     * @return PullResult
     * @throws TLQClientException  TLQClientException
     * @throws RemotingException   RemotingException
     * @throws TLQBrokerException  TLQBrokerException
     * @throws InterruptedException  InterruptedException
     */
    PullResult pullMessage(PullType pullType, long offset, int maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 拉取消息
     * @param pullType pullType
     * @param offset   offset
     * @param maxNums  maxNums
     * @param timeoutMillis  timeoutMillis
     * @return PullResult
     * @throws TLQClientException  TLQClientException
     * @throws RemotingException   RemotingException
     * @throws TLQBrokerException  TLQBrokerException
     * @throws InterruptedException  InterruptedException
     */
    PullResult pullMessage(PullType pullType, long offset, int maxNums, long timeoutMillis)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 异步拉取消息
     *
     * @param pullType pullType
     * @param offset                 offset
     * @param maxNums                maxNums
     * @param callback pullCallback
     */
    void pullMessage(PullType pullType, long offset, int maxNums, PullCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 异步拉取消息
     *
     * @param pullType pullType
     * @param offset                 offset
     * @param maxNums                maxNums
     * @param callback               pullCallback
     * @param timeoutMillis          timeoutMillis
     */
    void pullMessage(PullType pullType, long offset, int maxNums, PullCallback callback, long timeoutMillis)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * 拉取文件消息
     *
     * @param fileName  消息中的文件名
     * @param pullType  拉取消息的类型
     * @param offset    拉取消息的起始偏移值
     * @param maxNums   批量传输消息的最大数量
     * @return DownloadResult
     * @throws TLQClientException   TLQClientException
     * @throws RemotingException    RemotingException
     * @throws TLQBrokerException   TLQBrokerException
     * @throws InterruptedException InterruptedException
     * @throws IOException          IOException
     */
    @Deprecated
    DownloadResult pullFileMessage(String fileName, PullType pullType, long offset, long maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;


    /**
     * 异步拉取文件消息
     *
     * @param fileName               消息携带文件名称
     * @param pullType               拉取消息的数据来源
     * @param offset                 拉取消息的起始偏移值
     * @param maxNums                批量传输消息的最大数量
     * @param callback               DownloadCallback
     */
    @Deprecated
    void pullFileMessage(String fileName, PullType pullType, long offset, long maxNums, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;



    /**
     * 提交消费进度
     * @param consumerAck consumerAck
     * @param sendBroker sendBroker
     * @throws InterruptedException InterruptedException
     */
    void consumerCommitAck(ConsumerAck consumerAck, TopicBrokerInfo sendBroker) throws InterruptedException, TLQClientException;

    /**
     * Same as the pull above, but the broker is chosen through the given selector.
     */
    PullResult pullMessage(
            BrokerSelector brokerSelector, PullType pullType,
            long offset, int maxNums) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Selector variant with an explicit timeout in milliseconds.
     */
    PullResult pullMessage(BrokerSelector brokerSelector, PullType pullType, long offset, int maxNums, long timeoutMillis)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Asynchronous selector variant; the result arrives through the callback.
     */
    void pullMessage(
            BrokerSelector brokerSelector,
            PullType pullType,
            long offset,
            int maxNums,
            PullCallback callback) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;

    /**
     * Asynchronous selector variant with an explicit timeout.
     */
    void pullMessage(
            BrokerSelector brokerSelector,
            PullType pullType,
            long offset,
            int maxNums,
            PullCallback callback,
            long timeoutMillis) throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException;


    /**
     * Deprecated selector variant of the file-message pull.
     */
    @Deprecated
    DownloadResult pullFileMessage(BrokerSelector brokerSelector,
                                   String fileName, PullType pullType, long offset, long maxNums)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     * Deprecated asynchronous selector variant of the file-message pull.
     */
    @Deprecated
    void pullFileMessage(BrokerSelector brokerSelector,
                         String fileName, PullType pullType, long offset, long maxNums, DownloadCallback callback)
            throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException, IOException;

    /**
     * 消费进度
     * @return QueryGroupProgressResult set
     * @throws InterruptedException InterruptedException
     * @throws RemotingConnectException RemotingConnectException
     * @throws RemotingTimeoutException RemotingTimeoutException
     * @throws RemotingSendRequestException RemotingSendRequestException
     * @throws TLQClientException TLQClientException
     * @throws TLQBrokerException TLQBrokerException
     */
    Set<QueryGroupProgressResult> getConsumerProgress() throws InterruptedException, RemotingConnectException, RemotingTimeoutException, RemotingSendRequestException, TLQClientException, TLQBrokerException;


    /**
     * Registers a listener for broker changes on the given topic.
     */
    void registerTopicBrokerListener(String topic, TopicBrokerListener listener);

    /**
     * fromStore selects whether the offset is read from the store rather than a local copy.
     */
    MessageOffset fetchConsumeOffset(TopicBrokerInfo topicBrokerInfo, boolean fromStore) throws TLQClientException;

    void updateConsumeOffset(TopicBrokerInfo topicBrokerInfo, MessageOffset msgOffset) throws TLQClientException;

    /**
     *手动提交消息
     * @param message message 消息
     */
    void acknowledge(Message message) throws TLQClientException, InterruptedException;

    /**
     * 设置拉取主从切换策略
     * @param nodeRollPolicy 节点滚动策略
     */
    void setPullNodeRollPolicy(NodeRollPolicy nodeRollPolicy);

    /**
     * Returns the topic/broker pairs currently known to this consumer.
     */
    Set<TopicBrokerInfo> getTopicBrokerInfoList() throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException;

}
