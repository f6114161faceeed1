/*
 * Builds pull, file-pull and file-download requests for one broker and sends them through the
 * client instance's remote API, adding client-side waiting and retries around long-poll (suspend)
 * pulls. The pull methods reject a null or not-ok TopicBrokerInfo, resolve the broker address,
 * build a PullMessageRequest with getPullMessageRequest (most also apply setFilters) and then call
 * pullMessage. The suspend variants first send a SYNC query that carries the suspend time in
 * seconds. While the broker reports a missing topic they poll once a second, and they return early
 * on FOUND. Otherwise they pull again with suspension set to 0 in the caller's communication mode.
 * The asynchronous suspend path runs this sequence on a supplied executor and reports early
 * results and errors through the PullCallback, while processPullResult stamps client, group,
 * domain and topic onto a result afterwards.
 */
package com.pelbevia.client.consumer.service;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullFileCallback;
import com.pelbevia.client.consumer.PullFileResult;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumeModel;
import com.pelbevia.client.consumer.common.ConsumerCommon;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.DownloadRequest;
import com.pelbevia.client.consumer.common.DownloadResponse;
import com.pelbevia.client.consumer.common.PullMessageRequest;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.common.IpUtils;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.version.VersionController;
import com.pelbevia.client.utils.Validators;
import com.pelbevia.htp.client.proto.CommonHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Holds no per-request state, so one instance can serve many pulls; each call builds its own
 * request object.
 */
public class PullAPIWrapper {
    private final static Logger log = LoggerFactory.getLogger(PullAPIWrapper.class);

    /**
     * Supplies broker addresses through getAddr and the remote API (getMQClientAPIImpl) that every
     * send in this class goes through.
     */
    private final TLQClientInstance mQClientFactory;
    private final String consumerGroup;

    public PullAPIWrapper(TLQClientInstance mQClientFactory, String consumerGroup) {
        this.mQClientFactory = mQClientFactory;
        this.consumerGroup = consumerGroup;
    }

    /**
     * Sends one pull for the given offset and returns the remote call's result; in SYNC mode that
     * is the pulled batch, and in other modes the callback also receives it.
     */
    public PullResult pullMessageKernelImpl(
            final TopicBrokerInfo topicBrokerInfo,
            final MessageOffset consumerOffset, final String clientId,
            final TLQConsumerPullInner consumerPullInner, final int pullNum, final long timeout,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback
    ) throws TLQClientException, RemotingException, TLQBrokerException,
            InterruptedException {
        // The null test comes first so ok() is never called on null; the method fails before any
        // address lookup or request is built.
        if (topicBrokerInfo == null || !topicBrokerInfo.ok()) {
            throw (new TLQClientException("The broker node corresponding to topic is not available!", null))
                    .setResponseCode(11005);
        }
        String brokerAddr = this.mQClientFactory.getAddr(topicBrokerInfo);
        // Topic-less brokers are addressed by queue name, e.g. topic name "" with queue name "q1"
        // sends "q1" as the topic.
        String topic = Validators.isEmpty(topicBrokerInfo.getTopicName()) ? topicBrokerInfo.getQueueName() : topicBrokerInfo.getTopicName();
        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumerPullInner.getConsumerId(), topic,
                consumerPullInner.getConsumerGroupName(), topicBrokerInfo.getDomain(), pullNum,
                consumerPullInner.getRecvBufSize(), consumerOffset);
        requestHeader.setAutoCommit(consumerPullInner.autoCommit());
        requestHeader.setBrokerName(topicBrokerInfo.getBrokerName());

        int consumeModelInt = ConsumerCommon.getConsumeModelInt(consumerPullInner.getMessageModel(), consumerPullInner.getPullType(), consumerPullInner.getAllocateStrategy());
        requestHeader.setConsumeModeInt(consumeModelInt);
        setFilters(requestHeader, consumerPullInner);
        // Passes the caller's timeout, mode and callback through unchanged.
        PullResult pullResult = this.mQClientFactory.getMQClientAPIImpl().pullMessage(
                brokerAddr,
                requestHeader,
                timeout,
                communicationMode,
                pullCallback);
        // In broadcasting mode, pull again from the minimum offset when the requested messages were deleted
        if (pullResult != null) {
            // Only one repull is made, and its result replaces the first one even if the messages
            // are still missing.
            if (pullResult.getPullStatus() == PullStatus.MSG_DELETED &&
                    consumerPullInner.getMessageModel().equals(ConsumeModel.BROADCASTING)) {
                log.info("repull offset=" + consumerOffset
                        + " minOffset=" + pullResult.getMinConsumeQueueOffset());
                // Reuses the same request and only moves its offset to the broker's minimum
                // consumable offset, so filters and other fields stay identical.
                requestHeader.setOffset(pullResult.getMinConsumeOffset());
                pullResult = this.mQClientFactory.getMQClientAPIImpl().pullMessage(
                        brokerAddr,
                        requestHeader,
                        timeout,
                        communicationMode,
                        pullCallback);
            }
        }
        return pullResult;
    }

    /**
     * Long-poll pull: asks the broker to hold the request for up to suspendTimeout milliseconds,
     * then falls back to a plain pull when nothing was found.
     */
    public PullResult pullSuspendMessageKernelImpl(
            final TopicBrokerInfo topicBrokerInfo,
            final MessageOffset consumerOffset, final String clientId,
            final TLQConsumerPullInner consumerInner, final int pullNum, final long timeout, final long suspendTimeout,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback
    ) throws TLQClientException, RemotingException, TLQBrokerException,
            InterruptedException {
        if (topicBrokerInfo == null || !topicBrokerInfo.ok()) {
            throw (new TLQClientException("The broker node corresponding to topic is not available!", null))
                    .setResponseCode(11005);
        }
        String brokerAddr = this.mQClientFactory.getAddr(topicBrokerInfo);
        String topic = Validators.isEmpty(topicBrokerInfo.getTopicName()) ? topicBrokerInfo.getQueueName() : topicBrokerInfo.getTopicName();
        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumerInner.getConsumerId(), topic,
                consumerInner.getConsumerGroupName(), topicBrokerInfo.getDomain(), pullNum,
                consumerInner.getRecvBufSize(), consumerOffset);
        requestHeader.setAutoCommit(consumerInner.autoCommit());
        requestHeader.setBrokerName(topicBrokerInfo.getBrokerName());

        int consumeModelInt = ConsumerCommon.getConsumeModelInt(consumerInner.getMessageModel(), consumerInner.getPullType(), consumerInner.getAllocateStrategy());
        requestHeader.setConsumeModeInt(consumeModelInt);
        setFilters(requestHeader, consumerInner);
        // The socket timeout must outlast the broker-side hold. With timeout 5000 and
        // suspendTimeout 4000, 4000 > 3000, so realTimeout becomes 6000. With suspendTimeout 2000
        // the check fails and 5000 is kept.
        long realTimeout = timeout;
        if (suspendTimeout > timeout - 2000) {
            realTimeout = 2000 + suspendTimeout;
        }
        // The broker receives whole seconds; the cast binds before the division, so 4500 ms
        // becomes 4 and anything under 1000 ms becomes 0.
        int suspendTimeoutSecond = (int) suspendTimeout / 1000;
        requestHeader.setSuspendTimeout(suspendTimeoutSecond);
        log.info("start SuspendTimeout Query suspendTimeout=" + suspendTimeoutSecond);
        // This query is always SYNC, whatever mode the caller asked for, because its status
        // decides the next step.
        PullResult queryResult = this.mQClientFactory.getMQClientAPIImpl().pullMessage(
                brokerAddr,
                requestHeader,
                realTimeout,
                CommunicationMode.SYNC,
                pullCallback);
        log.info("-1 SuspendTimeout  Query result = " + queryResult.getStatueCode());
        if (queryResult.aclErrorCode()) {
            // Blocks the calling thread for the full suspend time before returning the ACL
            // failure, so a caller pulling in a loop retries no faster than once per suspend
            // period.
            TimeUnit.MILLISECONDS.sleep(suspendTimeout);
            return queryResult;
        }
        // The result may be the same object when the topic exists, or the last retry result when
        // the broker kept reporting a missing topic.
        queryResult = topicNotExistSuspend(pullCallback, brokerAddr, requestHeader, realTimeout, suspendTimeoutSecond, queryResult);
        if (PullStatus.FOUND.equals(queryResult.getPullStatus())) {
            log.info("msg count = " + queryResult.getMsgFoundList().size());
            return queryResult;
        }
        // Turning suspension off makes the follow-up pull answer at once; this one uses the
        // caller's mode and callback, and its result is what is returned.
        requestHeader.setSuspendTimeout(0);
        queryResult = this.mQClientFactory.getMQClientAPIImpl().pullMessage(
                brokerAddr,
                requestHeader,
                realTimeout,
                communicationMode,
                pullCallback);
        return queryResult;
    }

    /**
     * Pulls file messages from the topic name only, with no queue-name fallback, and passes the
     * result straight through from pullFileMessage.
     */
    public PullFileResult pullFileMessageKernelImpl(
            final TopicBrokerInfo topicBrokerInfo,
            final String clientId,
            final TLQConsumerPullInner consumer,
            final int pullNum,
            final MessageOffset consumeQueOffset,
            final long timeoutMillis,
            final CommunicationMode communicationMode,
            final PullFileCallback pullFileCallback
    ) throws TLQClientException, RemotingException, TLQBrokerException,
            InterruptedException {
        if (topicBrokerInfo == null || !topicBrokerInfo.ok()) {
            // The message includes the topic name, or null when topicBrokerInfo itself is null.
            throw (new TLQClientException("topic[" + (topicBrokerInfo == null ? null : topicBrokerInfo.getTopicName())
                    + "]\u5bf9\u5e94\u7684broker\u8282\u70b9\u4e0d\u53ef\u7528!", null))
                    .setResponseCode(11005);
        }

        String brokerAddr = this.mQClientFactory.getAddr(topicBrokerInfo);
        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumer.getConsumerId(),
                topicBrokerInfo.getTopicName(), consumer.getConsumerGroupName(), topicBrokerInfo.getDomain(),
                pullNum, consumer.getRecvBufSize(), consumeQueOffset);

        return this.mQClientFactory.getMQClientAPIImpl().pullFileMessage(
                brokerAddr,
                requestHeader,
                timeoutMillis,
                communicationMode,
                pullFileCallback);
    }

    /**
     * Requests the byte range beginOffSet..endOffSet of one file of a message from the broker and
     * returns the broker's response unchanged.
     */
    public DownloadResponse downloadFileRequest(
            final TopicBrokerInfo topicBrokerInfo,
            final String msgId,
            final String fileName,
            final String consumerId,
            final long beginOffSet,
            final long endOffSet,
            final long fileId,
            final long timeoutMillis
    ) throws TLQClientException, RemotingException, TLQBrokerException,
            InterruptedException {
        if (topicBrokerInfo == null || !topicBrokerInfo.ok()) {
            throw (new TLQClientException("topic[" + (topicBrokerInfo == null ? null : topicBrokerInfo.getTopicName())
                    + "]\u5bf9\u5e94\u7684broker\u8282\u70b9\u4e0d\u53ef\u7528!", null))
                    .setResponseCode(11005);
        }

        String brokerAddr = this.mQClientFactory.getAddr(topicBrokerInfo);
        DownloadRequest requestHeader = getDownloadRequest(msgId, fileName, consumerId, beginOffSet, endOffSet, fileId);

        return this.mQClientFactory.getMQClientAPIImpl().downloadFileMessage(
                brokerAddr,
                requestHeader,
                timeoutMillis);
    }

    /**
     * Fire-and-return pull: the result is not returned, so in any mode the outcome reaches the
     * caller only through pullCallback.
     */
    public void pullKernelImpl(
            final TopicBrokerInfo messageQueue,
            final MessageOffset nextOffset,
            final String clientId,
            final TLQConsumerInner consumerInner, final String groupName, final String topic,
            final String domain, final int pullNum, final long timeoutMillis,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback
    ) throws TLQClientException, RemotingException, TLQBrokerException,
            InterruptedException {
        if (messageQueue == null || !messageQueue.ok()) {
            throw (new TLQClientException("topic[" + topic + "] corresponding broker node is not available!", null))
                    .setResponseCode(11005);
        }
        TopicBrokerInfo brokerInfo = messageQueue;
        // The address comes from IpUtils here rather than from the client factory used by the
        // methods above.
        String brokerAddr = IpUtils.getAddr(brokerInfo);

        // The group name, topic and domain come from the arguments, not from consumerInner.
        PullMessageRequest requestHeader = getPullMessageRequest(clientId, consumerInner.getConsumerId(), topic,
                groupName, domain, pullNum, consumerInner.getRecvBufSize(), nextOffset);
        requestHeader.setBrokerName(brokerInfo.getBrokerName());
        int consumeModelInt = ConsumerCommon.getConsumeModelInt(consumerInner.getMessageModel(), consumerInner.getPullType(), consumerInner.getAllocateStrategy());
        requestHeader.setConsumeModeInt(consumeModelInt);
        setFilters(requestHeader, consumerInner);
        this.mQClientFactory.getMQClientAPIImpl().pullMessage(
                brokerAddr,
                requestHeader,
                timeoutMillis,
                communicationMode,
                pullCallback);
    }

    /**
     * Queues the suspend pull on callbackExecutorService and returns immediately, so the caller's
     * thread never waits for the broker hold.
     */
    public void pullAsyncSuspendMessageKernelImpl(
            final TopicBrokerInfo messageQueue,
            final MessageOffset nextOffset,
            final String clientId,
            final TLQConsumerInner consumerInner, String topic, final int pullNum, final long timeoutMillis,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback
            , final long suspendTimeout
            , ExecutorService callbackExecutorService
    ) throws TLQClientException {

        if (messageQueue == null || !messageQueue.ok()) {
            throw (new TLQClientException("The topic's corresponding broker node is unavailable!", null))
                    .setResponseCode(11005);
        }
        // Captured before submission so the task can measure how long it waited in the executor
        // queue.
        long beginStartTime = System.currentTimeMillis();
        try {
            callbackExecutorService.submit(() -> {
                long costTime = System.currentTimeMillis() - beginStartTime;
                // A task that waited too long is dropped, e.g. with timeoutMillis 3000, a task
                // started after 3500 ms gets costTime 3500, fails the test and only reports a
                // timeout exception.
                if (timeoutMillis > costTime) {
                    try {
                        pullAsyncSuspendImpl(messageQueue, nextOffset, clientId, consumerInner, topic,
                                pullNum, timeoutMillis, communicationMode, pullCallback, suspendTimeout);
                    } catch (Exception e) {
                        // Any failure inside the pull is routed to the callback, because nothing
                        // returns to the caller from the executor thread.
                        pullCallback.onException(e);
                    }
                } else {
                    pullCallback.onException(new RemotingTooMuchRequestException("DEFAULT ASYNC pull call timeout"));
                }
            });
        } catch (RejectedExecutionException e) {
            // Only submission rejection reaches the caller as a thrown exception; all later
            // failures go to pullCallback.
            throw new TLQClientException("executor rejected ", e);
        }
    }

    /**
     * Same sequence as pullSuspendMessageKernelImpl, but early outcomes go to
     * pullCallback.onSuccess instead of being returned, and the broker check is left to the
     * caller.
     */
    public void pullAsyncSuspendImpl(
            final TopicBrokerInfo messageQueue,
            final MessageOffset nextOffset,
            final String clientId,
            final TLQConsumerInner consumerInner, String topic, final int pullNum, final long timeoutMillis,
            final CommunicationMode communicationMode,
            final PullCallback pullCallback
            , final long suspendTimeout)
            throws InterruptedException, TLQBrokerException, RemotingException, TLQClientException {
        int consumeModelInt = ConsumerCommon.getConsumeModelInt(consumerInner.getMessageModel(), consumerInner.getPullType(), consumerInner.getAllocateStrategy());
        String brokerAddr = IpUtils.getAddr(messageQueue);
        PullMessageRequest requestHeader = getPullMessageRequest(
                clientId, consumerInner.getConsumerId(), topic, consumerInner.getConsumerGroupName(), consumerInner.getDomain(), pullNum,
                consumerInner.getRecvBufSize(), nextOffset);
        requestHeader.setBrokerName(messageQueue.getBrokerName());
        requestHeader.setConsumeModeInt(consumeModelInt);
        // The same 2000 ms margin rule as the synchronous variant, e.g. timeoutMillis 3000 with
        // suspendTimeout 2500 gives realTimeout 4500.
        long realTimeout = timeoutMillis;
        if (suspendTimeout > timeoutMillis - 2000) {
            realTimeout = 2000 + suspendTimeout;
        }
        int suspendTimeoutSecond = (int) suspendTimeout / 1000;
        requestHeader.setSuspendTimeout(suspendTimeoutSecond);
        setFilters(requestHeader, consumerInner);
        log.info("start SuspendTimeout Query suspendTimeout=" + suspendTimeoutSecond);
        PullResult queryResult = this.mQClientFactory.getMQClientAPIImpl().pullMessage(
                brokerAddr,
                requestHeader,
                realTimeout,
                CommunicationMode.SYNC,
                pullCallback);
        log.info("-1 SuspendTimeout  Query result = " + queryResult.getStatueCode());
        if (queryResult.aclErrorCode()) {
            TimeUnit.MILLISECONDS.sleep(suspendTimeout);
            // The ACL result is delivered as a success, so the callback must inspect the status
            // code itself.
            pullCallback.onSuccess(queryResult);
            return;
        }
        // Applies only when the broker answers with the wait-ack code and
        // VersionController.getServerVersion(2034, brokerAddr) returns 0; otherwise no extra
        // client wait happens.
        if (ResponseCode.CB_MSG_WAITACK.getStateCode() == queryResult.getStatueCode() &&
                VersionController.getServerVersion(2034, brokerAddr) == 0) {
            // Wait out the suspend time on the client side
            TimeUnit.MILLISECONDS.sleep(suspendTimeout);
        }
        queryResult = topicNotExistSuspend(pullCallback, brokerAddr, requestHeader, realTimeout, suspendTimeoutSecond, queryResult);
        if (PullStatus.FOUND.equals(queryResult.getPullStatus())) {
            log.info("msg count = " + queryResult.getMsgFoundList().size());
            // Return is required so the callback is not invoked a second time by the fallback pull
            // below.
            pullCallback.onSuccess(queryResult);
            return;
        }
        requestHeader.setSuspendTimeout(0);
        // This final pull uses the original timeoutMillis, not realTimeout; its outcome reaches
        // the caller only through pullCallback.
        this.mQClientFactory.getMQClientAPIImpl().pullMessage(
                brokerAddr,
                requestHeader,
                timeoutMillis,
                communicationMode,
                pullCallback);

    }

    /**
     * While the topic does not exist, queries again once per second for up to the suspend time in seconds.
     */
    private PullResult topicNotExistSuspend(PullCallback pullCallback, String brokerAddr, PullMessageRequest requestHeader, long realTimeout, int suspendTimeoutSecond, PullResult queryResult) throws InterruptedException, RemotingException, TLQBrokerException, TLQClientException {
        // Any other status returns the first result untouched. With suspendTimeoutSecond 0 the
        // loop never runs and the original result is returned as well.
        if (CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber() == queryResult.getStatueCode()) {
            for (int i = 0; i < suspendTimeoutSecond; i++) {
                // The sleep comes before each retry, so with suspendTimeoutSecond 3 the method
                // blocks at least 3 seconds when the topic never appears.
                Thread.sleep(1000);
                // The retry reuses the request, still carrying the suspend seconds, and always
                // runs SYNC so its status can be checked at once.
                queryResult = this.mQClientFactory.getMQClientAPIImpl().pullMessage(
                        brokerAddr,
                        requestHeader,
                        realTimeout,
                        CommunicationMode.SYNC,
                        pullCallback);
                log.info(i + " SuspendTimeout  Query result = " + queryResult.getStatueCode());


                // Stops at the first answer that is not a missing topic, even an error, and hands
                // it back for the caller's FOUND check.
                if (CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber() != queryResult.getStatueCode()) {
                    return queryResult;
                }
            }
            // After the last attempt the final missing-topic result is returned, so callers fall
            // through to their plain pull.
            return queryResult;
        }
        return queryResult;
    }

    /**
     * The consumer's tag filter and SQL filter go with every pull request; TLQClientAPIImpl applies
     * them to the pulled messages (the SQL filter only there, as the request has no field for it).
     */
    private static void setFilters(PullMessageRequest requestHeader, TLQConsumerInner consumerInner) {
        // Copies the references from the consumer at send time, so later filter changes on the
        // consumer affect only later pulls.
        requestHeader.setTagFilter(consumerInner.getTagFilter());
        requestHeader.setSqlFilter(consumerInner.getSqlFilter());
    }

    /**
     * Plain field copy; any offset range checks are left to the broker.
     */
    private DownloadRequest getDownloadRequest(String msgId, String fileName, String consumerId, long beginOffset,
                                               long endOffset, long fileId) {
        DownloadRequest request = new DownloadRequest();
        request.setMsgId(msgId);
        request.setFileName(fileName);
        request.setConsumerId(consumerId);
        request.setBeginOffset(beginOffset);
        request.setEndOffset(endOffset);
        request.setFileId(fileId);

        return request;
    }

    /**
     * Shared request builder for all pull paths; callers add broker name, consume mode and filters
     * afterwards where they need them.
     */
    private PullMessageRequest getPullMessageRequest(
            String clientId, String consumerId, String topic, String groupName,
            String domain, int pullNum, int recvBufSize, MessageOffset consumeQueOffset) {
        PullMessageRequest requestHeader = new PullMessageRequest();
        requestHeader.setClientId(clientId);
        requestHeader.setConsumerId(consumerId);
        requestHeader.setTopic(topic);
        requestHeader.setGroupName(groupName);
        requestHeader.setPullNum(pullNum);
        requestHeader.setRecvBufSize(recvBufSize);
        // Consume flag and queue id are always fixed at 0 here; no caller in this class overrides
        // them.
        requestHeader.setConsumeFlag(0);
        requestHeader.setQueid(0);
        requestHeader.setOffset(consumeQueOffset);
        // An empty or null domain leaves the request's domain at whatever PullMessageRequest
        // defaults to.
        if (!Validators.isEmpty(domain)) {
            requestHeader.setDomain(domain);
        }
        return requestHeader;
    }

    /**
     * Enriches a result in place; when relationInfo is null the result is left unchanged and
     * topicBrokerInfo is not read.
     */
    public void processPullResult(PullResult pullResult,
                                  ConsumerRelationInfo relationInfo,
                                  TopicBrokerInfo topicBrokerInfo) {
        if (relationInfo != null) {
            pullResult.setClientId(relationInfo.getClientId());
            pullResult.setGroupName(relationInfo.getConsumerGroup());
            pullResult.setDomain(relationInfo.getDomain());
            // topicBrokerInfo must be non-null whenever relationInfo is; the topic uses the same
            // queue-name fallback as the pull methods.
            String topic = Validators.isEmpty(topicBrokerInfo.getTopicName()) ? topicBrokerInfo.getQueueName() : topicBrokerInfo.getTopicName();
            pullResult.setTopic(topic);
        }
    }
}
