/*
 * Drives a pull consumer's life cycle against a shared client instance. subscribe records one
 * topic or one regex pattern. start validates the consumer, obtains the client instance from
 * TLQClientManager, registers the consumer group and moves the state to RUNNING; shutdown
 * unregisters the consumer and stops the instance. Pulls, acks and broker lookups first check for
 * RUNNING, so start must succeed before any of them, and an asynchronous pull wraps the caller's
 * callback so found results are processed and acknowledged before being handed on.
 */
package com.pelbevia.client.high.consumer;

import com.pelbevia.client.common.CommunicationMode;
import com.pelbevia.client.common.FilterAPI;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.ServiceState;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.consumer.PullCallback;
import com.pelbevia.client.consumer.PullResult;
import com.pelbevia.client.consumer.PullStatus;
import com.pelbevia.client.consumer.TLQConsumerPullInner;
import com.pelbevia.client.consumer.common.ConsumerAck;
import com.pelbevia.client.consumer.common.ConsumerRelationInfo;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.consumer.common.SubscribeType;
import com.pelbevia.client.consumer.common.SubscriptionData;
import com.pelbevia.client.consumer.impl.TLQPullConsumerImpl;
import com.pelbevia.client.consumer.service.PullAPIWrapper;
import com.pelbevia.client.exception.TLQBrokerException;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.factory.TLQClientManager;
import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.exception.RemotingTooMuchRequestException;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.utils.Validators;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 高级消费者逻辑主类
 */
@SuppressWarnings("deprecation")
@Deprecated
public abstract class TLQHighLevelConsumerAbstract {
	
	private static Logger log = LoggerFactory.getLogger(TLQPullConsumerImpl.class);
	
	/**
	 * Read by isRunning from caller threads while start and shutdown change it under the instance
	 * lock; volatile makes each change visible without taking that lock.
	 */
	private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
	
	/**
	 * Null until start reaches getOrCreateMQClientInstance; every pull, ack and lookup goes
	 * through it.
	 */
	protected TLQClientInstance mQClientFactory;
	protected PullAPIWrapper pullAPIWrapper;
	
	/**
	 * Holds the pattern of a regex subscription, which never gets an entry in subscriptionInner;
	 * together with that map it decides whether a subscription already exists.
	 */
	private volatile String subRule;

	/**
	 * Keyed by plain topic name; since a second subscribe is rejected, it holds at most one entry.
	 */
	protected ConcurrentMap<String, SubscriptionData> subscriptionInner = new ConcurrentHashMap<String, SubscriptionData>();
	
	/**
	 * Subscribing to topic
	 *@param topicOrQueue
	 * 
	 * @throws TLQClientException
	 * */
	public synchronized void subscribe(String topicOrQueue) throws TLQClientException{
		// Runs before any validation, so a second call fails even when its argument would be
		// valid; for example, subscribe("a") followed by subscribe("b") throws here.
		checkSubscriptionRule();
		boolean isRegex = Validators.checkTopicIsRegex(topicOrQueue);
		SubscriptionData subscriptionData = null;
		if(isRegex){
			// A regex is stored before it is validated, so an invalid pattern that makes
			// checkTopicRegex throw still blocks any later subscribe on this object.
			subRule = topicOrQueue;
			Validators.checkTopicRegex(topicOrQueue);
		}else{
			Validators.checkTopic(topicOrQueue);
		      subscriptionData = FilterAPI.buildSubscriptionData(topicOrQueue, isRegex);
			subscriptionInner.put(topicOrQueue, subscriptionData);
		}
	}
	
	private void checkSubscriptionRule() throws TLQClientException{
		// Either a stored topic or a non-empty regex counts as an existing subscription.
		if(subscriptionInner.size()>0 || !Validators.isEmpty(subRule)){
			throw new TLQClientException("Subscribing to multiple topics is not currently supported！",null);
		}
	}
	
	public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
		return subscriptionInner;
	}

	/**
	 * Connect and start the consumer
	 *@param clientConfig 
	 *@param consumer
	 *@throws TLQClientException
	 *@throws RemotingTimeoutException
	 *@throws RemotingSendRequestException
	 *@throws RemotingConnectException
	 *@throws InterruptedException
	 * */
	public synchronized void start(ClientConfig clientConfig, TLQConsumerPullInner consumer) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
		
		// Only CREATE_JUST performs setup; RUNNING, START_FAILED and SHUTDOWN_ALREADY all throw,
		// so a consumer that failed or was shut down cannot be started again.
		switch (this.serviceState) {
		
		//Initialize state
		case CREATE_JUST:
			if(Validators.isEmpty(clientConfig.getNamesrvAddr())){
				throw new TLQClientException("NamesrvAddr cannot be empty!",null);
			}
			//Start the beginning
			log.info("the pull consumer [{}] start beginning.", consumer.getConsumerId());
			// Set before any setup step, so an exception from validation, instance creation or
			// checkConfig leaves the state at START_FAILED, which start rejects and shutdown
			// handles in its default branch.
			this.serviceState = ServiceState.START_FAILED;
			
			Validators.checkConsumerPullMode(consumer);
			
			/*
			 * Create clientInstance and follow the clientID rule
			 */
			this.mQClientFactory =  TLQClientManager.getInstance().getOrCreateMQClientInstance(clientConfig,consumer.getClientRegisterType());
			
			//Client information verification
			checkConfig(consumer.getConsumerGroupName(), this.mQClientFactory.getClientConfig().getClientId(), consumer.getSubscriptionInner(), consumer.getConsumerId());

			// Built before registration, so the wrapper exists even if registration then fails.
			this.pullAPIWrapper = new PullAPIWrapper(mQClientFactory, consumer.getConsumerGroupName());
		
			boolean registerOK = mQClientFactory.registerConsumer(consumer.getConsumerGroupName(),consumer);
			if(!registerOK){
				// Registration failure is the one error that resets the state to CREATE_JUST, so
				// start may be called again with another group name.
				this.serviceState = ServiceState.CREATE_JUST;
				log.error("The pull consumer consumerGroupName ["+consumer.getConsumerGroupName()+"] has been created before, specify another name please.");
				throw new TLQClientException("The pull consumer consumerGroupName["+consumer.getConsumerGroupName() +"] has been created before, specify another name please.",null);
			}
			mQClientFactory.start();
			// The relation record takes its topics from this object's subscription map, while
			// checkConfig above validated the consumer's own map.
			mQClientFactory.setConsumerRelationTable(consumer.getConsumerId(), new ConsumerRelationInfo(getSubscriptionInner().keySet(), consumer.getDomain(), mQClientFactory.getClientId(), consumer.getConsumerGroupName()));
			log.info("the pull consumer [{}] start OK", consumer.getConsumerId());
			this.serviceState = ServiceState.RUNNING;
			break;
		case RUNNING:
		case START_FAILED:
		case SHUTDOWN_ALREADY:
			log.error("The PullConsumer service state not OK, maybe started once, "+ this.serviceState);
			throw new TLQClientException("The PullConsumer service state not OK, maybe started once, "+ this.serviceState,null);

		default:
			break;
		}

		// Runs after the switch, so it is reached after a successful CREATE_JUST setup or when the
		// state matches no listed case; for TCP it looks up brokers for the subscribed topics and
		// then starts the scheduled tasks.
		if(ProtocolType.TCP == consumer.getProtocolType()){
			/*
			 * Subscribe to topic
			 */
			updateTopicSubscribeInfoWhenSubscriptionChanged(consumer.getSubscriptionInner(), consumer.getDomain(), consumer.getModeType(), consumer.getPutGet(), consumer.getConsumerId(), consumer.getConsumerGroupName(), consumer.getSubscribeType());
			//Start heartbeat
			this.mQClientFactory.startWorkScheduledTask();
		}
	}
	
	/**
	 * Rejects a null or empty subscription map before any broker lookup is made.
	 */
	private void checkeTopic(ConcurrentMap<String, SubscriptionData> subscriptionInner) throws TLQClientException{
		if(subscriptionInner == null || subscriptionInner.size() == 0)
		{
			throw new TLQClientException("The subscription information cannot be empty! ", null);
		}
	}
	
	/**
	 * Fetch the broker information of the subscribed topics
	 * @param subTable
	 * @return
	 * @throws TLQClientException
	 * @throws InterruptedException
	 * @throws RemotingTimeoutException
	 * @throws RemotingSendRequestException
	 * @throws RemotingConnectException
	 */
	public ConcurrentMap<String, Set<TopicBrokerInfo>> fetchSubscribeMessageQueues(ConcurrentMap<String, SubscriptionData> subTable,String domain,
			ModeType modeType,int putGet, String consumerId, String groupName ,SubscribeType subscribeType) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
		// Requires RUNNING because the lookup uses the client instance that start assigns.
		isRunning();
		//Verify that the topic is empty
		checkeTopic(subTable);
		return this.mQClientFactory.getTopicBrokerInfo(subTable, domain, putGet, consumerId, groupName);
	}
	
	/**
	 * Registers nothing and always returns false
	 *@param brokerInfoSet
	 *@param consumer
	 **/
	private boolean registerConsumerAllBroker(Set<TopicBrokerInfo> brokerInfoSet, TLQConsumerPullInner consumer) throws TLQClientException {
		return false;
	}
	
	/**
	 * Fetch the broker information of the subscribed topics
	 * @param subscriptionInner
	 * 
	 */
	private ConcurrentMap<String, Set<TopicBrokerInfo>> updateTopicSubscribeInfoWhenSubscriptionChanged(ConcurrentMap<String, SubscriptionData> subscriptionInner
						,String domain,ModeType modeType,int putGet, String consumerId, String groupName ,SubscribeType subscribeType) throws TLQClientException, InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
		// Returns the lookup result, but start discards it; it is called there only for its effect
		// of resolving brokers for the subscriptions.
		return this.mQClientFactory.getTopicBrokerInfo(subscriptionInner, domain, putGet, consumerId, groupName);
	}
	
	/**
	 * Validation information
	 * @param consumerGroup
	 * @param clientId
	 * @throws TLQClientException
	 */
	private void checkConfig(String consumerGroup, 
							 String clientId, 
							 ConcurrentMap<String, SubscriptionData> subscriptionInner, String consumerId) throws TLQClientException {
		//Consumer ID check
		Validators.checkConsumerId(consumerId);
		//Consumer Group check
		Validators.checkGroup(consumerGroup);
		//ClientId check
		Validators.checkClientId(clientId);
		// A consumer with no subscribed topic fails here, before registration, which leaves the
		// state at START_FAILED.
		if(null == subscriptionInner || subscriptionInner.size() == 0){
			log.error("Consumer subscription information is null");
			throw new TLQClientException("Consumer subscription information is null", null);
		}
	}

	
	/**
	 * Confirm messages as received
	 *@param consumerAck
	 * @param brokerInfo
	 * @throws TLQClientException 
	 * @throws InterruptedException 
	 */
	public void consumerCommitAck(ConsumerAck consumerAck,TopicBrokerInfo brokerInfo) throws InterruptedException, TLQClientException {
		isRunning();
		if(consumerAck == null){
			// A null ack is rejected with InterruptedException rather than TLQClientException, so
			// callers catching only the latter will not see it.
			throw new InterruptedException("consumerAck is null");
		}
		mQClientFactory.consumerAck(brokerInfo, consumerAck);
	}
	
	/**
	 * Judging consumer operation status
	 *@throws TLQClientException
	 * */
	protected void isRunning() throws TLQClientException{
		// Guard shared by fetchSubscribeMessageQueues, consumerCommitAck and pullMessageASync; any
		// state other than RUNNING, including START_FAILED, throws.
		if(this.serviceState != ServiceState.RUNNING){
			log.error("The consumer is not in running status, "+ this.serviceState);
			throw new TLQClientException("The consumer is not in running status, "+ this.serviceState, null);
		}
	}

	/**
	 * Pull messages asynchronously for the first subscribed topic
	 * @param pullType
	 * @param offset
	 * @param brokerInfo
	 * @param consumer
	 * @param maxNums
	 * @param pullCallback
	 * @param timeout
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws TLQBrokerException
	 * @throws InterruptedException
	 */
	protected void pullMessageASync(PullType pullType,
			   		 long offset,
					 TopicBrokerInfo brokerInfo,
					 TLQConsumerPullInner consumer,
					 int maxNums,
					 PullCallback pullCallback,
					 long timeout)throws TLQClientException, RemotingException, TLQBrokerException, InterruptedException {
		isRunning();
		Validators.checkConsumerPullMode(consumer);
		Validators.checkConsumerModeType(consumer, pullType);
		// The pull type picks the start position; only PullOffset keeps the caller's value, and it
		// must not be negative.
		long consumerOffset = getConsumerOffset(pullType, offset);
		MessageOffset messageOffset = new MessageOffset(consumerOffset,0L);
		// Uses the first subscription in this object's map; with no subscription the iterator's
		// next throws NoSuchElementException.
		publicPullAsync(messageOffset, brokerInfo, getSubscriptionInner().values().iterator().next(), consumer, maxNums, pullCallback, timeout);
	}
	//Initialize offset
	public long getConsumerOffset(PullType pullType, long consumerOffset) throws TLQClientException{
		// Checked before the switch because switching on a null enum throws NullPointerException.
		if(null==pullType) {
			throw new TLQClientException("PullType cannot be empty ", null);
		}
		// PullLatest becomes -2, PullContinue -1 and PullEndContinue -3, discarding the caller's
		// offset; for example getConsumerOffset(PullContinue, 100) returns -1, while
		// getConsumerOffset(PullOffset, 100) returns 100.
		switch (pullType) {
		case PullLatest:  
			consumerOffset = -2L;  
			break;
		case PullOffset:
			if(consumerOffset < 0){
				throw new TLQClientException("consumerOffset      6  can't be less than 0", null);
			}
			break;
		case PullContinue:
			consumerOffset = -1L;
			break;
		case PullEndContinue:
			consumerOffset = -3L;
			break;
		default:
			break;
		}
		return consumerOffset;
	}
	
	/**
	 * Acknowledge the pulled messages
	 * @param pullResult
	 * @param brokerInfo
	 */
	public void autoConsumerAck(PullResult pullResult,TopicBrokerInfo brokerInfo)  {
		// Called from the pull callback for every result, including null and non-FOUND ones; the
		// callback catches anything it throws.
		mQClientFactory.consumerCommitAck(pullResult, brokerInfo);
		
	}
	
	/**
	 * Register the consumer to the broker and pull messages asynchronously
	 * @param consumerOffset
	 * @param brokerInfo
	 * @param subscriptionData
	 * @param consumer
	 * @param maxNums
	 * @param pullCallback
	 * @param timeout
	 * @throws TLQClientException
	 * @throws RemotingException
	 * @throws InterruptedException
	 */
	private void publicPullAsync(MessageOffset consumerOffset,
			   		   			TopicBrokerInfo brokerInfo,
						   		SubscriptionData subscriptionData,
						   		TLQConsumerPullInner consumer,
						   		int maxNums,
						   		PullCallback pullCallback,
						   		long timeout)
		throws TLQClientException, RemotingException,  InterruptedException {

		// The consumer must be registered with this broker before each pull; a refusal is reported
		// as RemotingTooMuchRequestException, which is a subtype of RemotingException.
		if(!this.mQClientFactory.consumerRegisterToBroker(brokerInfo, consumer)){
			throw new RemotingTooMuchRequestException("consumer ["+consumer.getConsumerId()+"] register broker ["+brokerInfo+"] fail !");
		}
		
		try {
			// The pull is sent asynchronously, so its outcome arrives on the anonymous callback
			// below rather than as a return value; the caller's callback is only invoked from
			// there.
			this.pullAPIWrapper.pullKernelImpl(
				brokerInfo, 
				consumerOffset, 											
				mQClientFactory.getClientId(),
				consumer,
				consumer.getConsumerGroupName(),
				subscriptionData.getTopic(),
				consumer.getDomain(),
				maxNums, 
				timeout, 
				CommunicationMode.ASYNC, 
				new PullCallback() {

					@Override
					public void onSuccess(PullResult pullResult) {
						// Only FOUND results are processed and tagged with the broker; other
						// statuses and null go straight to the ack and the caller's callback.
						if(pullResult != null && pullResult.getPullStatus() == PullStatus.FOUND){
							//Process message results
							ConsumerRelationInfo relationInfo = mQClientFactory.getConsumerRelationInfo(pullResult.getConsumerId());
							pullAPIWrapper.processPullResult(pullResult, relationInfo, brokerInfo);
							pullResult.setMessageQueue(brokerInfo);
						}
						// An ack failure is logged and swallowed so the caller's callback still
						// receives the result.
						try {
							autoConsumerAck(pullResult,brokerInfo);
						} catch (Exception e) {
							log.error("the consumer [{}] ack exception: {} ", consumer.getConsumerId(), e);
						}
						// Runs after processing and the ack attempt, so the caller sees a result
						// already processed and tagged when it was FOUND.
						pullCallback.onSuccess(pullResult);
					}
					
					@Override
					public void onException(Throwable e) {
						// Every exception is passed on to the caller's callback; broker exceptions
						// are first checked for the not-registered code.
						if( e instanceof TLQBrokerException) {
							TLQBrokerException brokerException = (TLQBrokerException) e;
							//If the broker reports that the consumer is not registered successfully, the status is removed from the table
							if(ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode() == brokerException.getResponseCode()){
								// Removes this broker from the consumer's registration table, so
								// that table no longer lists a registration the broker has
								// rejected.
								mQClientFactory.removeConsumerRegisterBrokerTableBroker(consumer.getConsumerId(), brokerInfo);
							}
						}
						pullCallback.onException(e);
					}
				}
				);
		} catch ( TLQBrokerException e) {
			// Only a TLQBrokerException raised while sending is wrapped into TLQClientException;
			// errors that arrive later are reported through onException instead.
			log.error("consumer pullAsync unknow exception",e);
			throw new TLQClientException("pullAsync unknow exception", e);
		}
	}
	
	/**
	 * Unregister the consumer from all brokers
	 * @param consumer
	 */
	public void unRegisterConsumerAllBroker(TLQConsumerPullInner consumer){
		// Removes this consumer's registration from every broker known to the client instance.
		mQClientFactory.unRegisterConsumerAllBroker(consumer);
	}

	/**
	 * Close the consumer connection
	 * @param consumer
	 */
	public synchronized void shutdown(TLQConsumerPullInner consumer)  {
		
		// shutdown never throws and repeats harmlessly: CREATE_JUST and SHUTDOWN_ALREADY do
		// nothing.
		switch (this.serviceState) {
			case CREATE_JUST:
				break;
			case RUNNING:
				// The group is unregistered before the instance shuts down; broker-side
				// unregistration happens only for TCP, matching the broker lookup that start
				// performs only for TCP.
				this.mQClientFactory.unregisterConsumer(consumer.getConsumerGroupName());
				if(consumer.getProtocolType() == ProtocolType.TCP){
					unRegisterConsumerAllBroker(consumer);
				}
				this.mQClientFactory.shutdown();
				log.info("the consumer [{}] shutdown OK", consumer.getConsumerGroupName());
				// Final state: start rejects SHUTDOWN_ALREADY, so a shut-down consumer cannot be
				// restarted.
				this.serviceState = ServiceState.SHUTDOWN_ALREADY;
				break;
			case SHUTDOWN_ALREADY:
				break;
			// START_FAILED lands here. The factory is shut down even when setup failed partway;
			// there is none to shut down if the failure happened before
			// getOrCreateMQClientInstance returned.
			default:
				if (this.mQClientFactory != null) {
					this.mQClientFactory.unregisterConsumer(consumer.getConsumerGroupName());
					this.mQClientFactory.shutdown();
				}
				log.info("the consumer [{}] shutdown OK", consumer.getConsumerGroupName());
				this.serviceState = ServiceState.SHUTDOWN_ALREADY;
				break;
			}
	}

    /**
     * Returns null before start has reached instance creation.
     */
    public TLQClientInstance getmQClientFactory() {
		return mQClientFactory;
	}
}
