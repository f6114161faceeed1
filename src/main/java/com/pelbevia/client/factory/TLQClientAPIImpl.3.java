package com.pelbevia.client.factory;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.body.BrokerAclAccount;
import com.pelbevia.client.remoting.body.NamespacePerms;
import com.pelbevia.client.remoting.body.Perms;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.protobuf.ByteString;
import com.pelbevia.protobuf.InvalidProtocolBufferException;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TLQClientAPIImpl {

	private final static Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

	private final RemotingClient remotingClient;
	private final ClientConfig clientConfig;
	/**
	 * Queries all ACL accounts on one broker and returns only the access key and secret of each,
	 * as Properties entries. This overload does not send a version, so it gets no permissions or
	 * rates.
	 */
	public AdminResult queryAccountInfoFromBroker(String addr, final long timeoutMillis) throws RemotingException,
			InterruptedException, InvalidProtocolBufferException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

		// Broker credentials are attached only when a username is configured. Otherwise the
		// request goes out without ACCESS_KEY and ACCESS_SEC.
		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		// This check runs only when assertions are enabled. Without them, a null response fails on
		// the next line with a NullPointerException.
		assert response != null;

		int resultCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("queryAccountFromBroker,---->BrokerAddr:[{}],[{}]",
				addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, resultCode));

		// Any status other than SUCCESS is turned into a failure result carrying the broker's code
		// and remark. Transport problems still come out as exceptions.
		if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
			log.error("query account from broker [{}] exception {}", addr,
					"Error codes :" + resultCode + "，Exception :" + remark);
			return AdminResult.failure(resultCode, remark);
		}

		List<Properties> returnList = new ArrayList<>();
		List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
		for (CommonHeader.HtpAttr htpAttr : attrsList) {
			// Only the RESPONSE_DATA attribute holds accounts; other attributes are skipped. If it
			// is absent the result is a success with an empty list, not a failure.
			if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
				ByteString value = htpAttr.getValue();
				// The attribute value is a list of separately encoded objects, each one a
				// BrokerAclAccount. A malformed payload throws InvalidProtocolBufferException to
				// the caller rather than returning a failure result.
				CommonHeader.HtpObjList htpObjList = CommonHeader.HtpObjList.parseFrom(value);
				List<ByteString> objsList = htpObjList.getObjsList();
				for (ByteString bytes : objsList) {
					Broker.BrokerAclAccount brokerAclAccount = Broker.BrokerAclAccount.parseFrom(bytes);
					// Trimming strips the trailing NUL that names carry on the wire, as well as
					// surrounding spaces. For example, "alice\0" is read back as "alice".
					String accessKey = brokerAclAccount.getAccessKey().toStringUtf8().trim();
					String secretKey = brokerAclAccount.getSecretKey().toStringUtf8().trim();

					returnList.add(new Properties() {
						{
							put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), accessKey);
							put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), secretKey);
						}
					});
				}
			}
		}
		return AdminResult.success(returnList);
	}

	/**
	 * Queries all ACL accounts and returns full BrokerAclAccount objects with namespace, group and
	 * topic permissions. brokerVersion must not be null, because it is unboxed for the rate check
	 * below.
	 */
	public AdminResult queryAccountInfoFromBroker(String addr, final long timeoutMillis, final Integer brokerVersion) throws RemotingException,
			InterruptedException, InvalidProtocolBufferException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());
		// The version goes out twice, as a string under OPTVERSION and as its own value under
		// "version". A null brokerVersion becomes the text "null" here.
		pro.put("OPTVERSION", String.valueOf(brokerVersion));
		pro.put("version", brokerVersion);

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int resultCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("queryAccountFromBroker,---->BrokerAddr:[{}],[{}]",
				addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, resultCode));

		if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
			log.error("query account from broker [{}] exception {}", addr,
					"Error codes :" + resultCode + "，Exception :" + remark);
			return AdminResult.failure(resultCode, remark);
		}

		List<BrokerAclAccount> returnList = new ArrayList<>();
		List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
		for (CommonHeader.HtpAttr htpAttr : attrsList) {
			if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
				ByteString value = htpAttr.getValue();
				CommonHeader.HtpObjList htpObjList = CommonHeader.HtpObjList.parseFrom(value);
				List<ByteString> objsList = htpObjList.getObjsList();
				for (ByteString bytes : objsList) {
					Broker.BrokerAclAccount brokerAclAccount = Broker.BrokerAclAccount.parseFrom(bytes);
					String accessKey = brokerAclAccount.getAccessKey().toStringUtf8().trim();
					String secretKey = brokerAclAccount.getSecretKey().toStringUtf8().trim();
					int defaultDomainPermValue = brokerAclAccount.getDefaultDomainPermValue();
					int defaultGroupPermValue = brokerAclAccount.getDefaultGroupPermValue();
					List<Broker.DomainPerms> domainPermsList = brokerAclAccount.getDomainPermsList();
					List<Broker.GroupPerms> groupPermsList = brokerAclAccount.getGroupPermsList();
					List<NamespacePerms> namespacePerms = new ArrayList<>();
					// Broker domains map to client namespaces. Each domain keeps its default topic
					// permission and its own list of topic permissions.
					domainPermsList.forEach(domainPerms -> {
						List<com.pelbevia.client.remoting.body.Perms> topicPerms = new ArrayList<>();
						domainPerms.getTopicPermsList().forEach(domainTopic ->
								topicPerms.add(new com.pelbevia.client.remoting.body.Perms(domainTopic.getName().toStringUtf8().trim(), domainTopic.getPermValue()))
						);
						namespacePerms.add(new NamespacePerms(domainPerms.getName().toStringUtf8().trim(),
								domainPerms.getDefaultTopicPermValue(), topicPerms));
					});

					List<com.pelbevia.client.remoting.body.Perms> groupPerms = new ArrayList<>();
					groupPermsList.forEach(groupPer ->
							groupPerms.add(new com.pelbevia.client.remoting.body.Perms(groupPer.getName().toStringUtf8().trim(),groupPer.getPermValue()))
					);

					// rate data is only sent by brokers of version 2 and later
					long producerRate = 0, consumerRate = 0;
					// Brokers of version 2 and later send at least two rate entries, producer rate
					// at index 0 and consumer rate at index 1. For older brokers both rates stay
					// 0, because asking for an entry the message does not hold would throw.
					if (brokerVersion >= 2) {
						producerRate = brokerAclAccount.getRateData(0);
						consumerRate = brokerAclAccount.getRateData(1);
					}

					BrokerAclAccount account = new BrokerAclAccount(accessKey, secretKey, groupPerms, namespacePerms, defaultGroupPermValue, defaultDomainPermValue, producerRate, consumerRate);
					returnList.add(account);
				}
			}
		}
		return AdminResult.success(returnList);
	}

	/**
	 * Creates an account with only a name and secret. No permissions or version are sent, unlike
	 * the BrokerAclAccount overload.
	 */
	public AdminResult createAccountToBroker(final String addr, String userName, String passWord, long timeoutMillis) throws RemotingException,
			InterruptedException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());

		Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
		// Every string this client sends ends in a NUL character, so the broker gets C-style
		// terminated names. The query paths trim the text they read back, which is meant to strip
		// that padding.
		builder.setAccessKey(ByteString.copyFromUtf8(userName + "\0"));
		builder.setSecretKey(ByteString.copyFromUtf8(passWord + "\0"));
		pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int resultCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("Create account [{}] ----> brokerAddr[{}] [{}]", userName, addr,
				remark);

		if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
			log.error("Create account [{}] ----> brokerAddr[{}], exception {}", userName, addr,
					"Error codes :" + response.getStatusCode() + "，Exception :" + response.getRemark());
			return AdminResult.failure(resultCode, remark);
		}

		return AdminResult.success();
	}

	/**
	 * Creates an account with its full permission set. assembleData writes REQUEST_DATA and the
	 * version attributes into the request map.
	 */
	public AdminResult createAccountToBroker(final String addr, BrokerAclAccount account, final int brokerVersion, long timeoutMillis) throws RemotingException,
			InterruptedException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.CREATE_OP.name());
		assembleData(account, pro, brokerVersion);

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int resultCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("Create accountInfo [{}] ----> brokerAddr[{}] [{}]", account, addr,
				remark);

		if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
			log.error("Create accountInfo [{}] ----> brokerAddr[{}], exception {}", account, addr,
					"Error codes :" + response.getStatusCode() + "，Exception :" + response.getRemark());
			return AdminResult.failure(resultCode, remark);
		}

		return AdminResult.success();


	}

	/**
	 * Encodes an account into REQUEST_DATA in place in the given map. It always sets IsAdmin to
	 * false and IsUpdateConfig to true, so accounts built here are never admin accounts.
	 */
	private void assembleData(BrokerAclAccount account, Map<String, Object> pro, int brokerVersion) {
		Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
		builder.setAccessKey(ByteString.copyFromUtf8(account.getUserName() + "\0"));
		builder.setSecretKey(ByteString.copyFromUtf8(account.getPassword() + "\0"));
		builder.setDefaultDomainPermValue(account.getDefaultNamespacePerm());
		builder.setDefaultGroupPermValue(account.getDefaultGroupPerm());
		builder.setIsAdmin(false);
		builder.setIsUpdateConfig(true);
		// rate data is only sent to brokers of version 2 and later
		if (brokerVersion >= 2) {
			builder.addRateData(account.getProducerRateData());
			builder.addRateData(account.getConsumerRateData());
		}

		// Each group name and each namespace name is NUL-terminated like the account fields. Empty
		// lists add no entries.
		List<Perms> groupPerms = account.getGroupPerms();
		for (Perms groupPerm : groupPerms) {
			Broker.GroupPerms.Builder groupPermBuild = Broker.GroupPerms.newBuilder();
			groupPermBuild.setName(ByteString.copyFromUtf8(groupPerm.getName() + "\0"));
			groupPermBuild.setPermValue(groupPerm.getPerm());
			builder.addGroupPerms(groupPermBuild);
		}

		List<NamespacePerms> namespacePerms = account.getNamespacePerms();
		for (NamespacePerms namespacePerm : namespacePerms) {
			Broker.DomainPerms.Builder domainPermBuilder = Broker.DomainPerms.newBuilder();
			domainPermBuilder.setName(ByteString.copyFromUtf8(namespacePerm.getName() + "\0"));
			domainPermBuilder.setDefaultTopicPermValue(namespacePerm.getDefaultTopicPerm());

			List<Perms> topicPerms = namespacePerm.getTopicPerms();
			for (Perms topicPerm : topicPerms) {
				Broker.TopicPerms.Builder topicPermBuild = Broker.TopicPerms.newBuilder();
				topicPermBuild.setName(ByteString.copyFromUtf8(topicPerm.getName() + "\0"));
				topicPermBuild.setPermValue(topicPerm.getPerm());
				domainPermBuilder.addTopicPerms(topicPermBuild);
			}
			builder.addDomainPerms(domainPermBuilder);
		}
		pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
		// The request always goes out marked as version 2, whatever brokerVersion was passed.
		// brokerVersion only decides whether the rate entries are written.
		int verAclAccountValue = 2;
		pro.put("OPTVERSION", String.valueOf(verAclAccountValue));
		pro.put("version", verAclAccountValue);
	}

	/**
	 * Deletes several accounts in one request. Each name is sent as its own NUL-terminated entry
	 * in an object list, so an empty list sends an empty REQUEST_DATA.
	 */
	public AdminResult deleteAccountFromBroker(final String addr, List<String> userName, final long timeoutMillis) throws RemotingException,
			InterruptedException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.DELETE_OP.name());

		CommonHeader.HtpObjList.Builder builder = CommonHeader.HtpObjList.newBuilder();
		for (String str : userName) {
			builder.addObjs(ByteString.copyFromUtf8(str + "\0"));
		}

		pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

		RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
				new Properties() {
					{
						put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
						put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
					}
				});

		RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int statusCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("deleteAccountFromBroker,userName:[{}].---->BrokerAddr:[{}],[{}]",
				userName, addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

		if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
			log.error("delete account from broker [{}] exception {}", addr,
					"Error codes :" + statusCode + "，Exception :" + remark);
			return AdminResult.failure(statusCode, remark);
		}

		return AdminResult.success();
	}

	/**
	 * Changes only the secret of an existing account. IS_UPDATE_SEC set to "1" marks the update as
	 * a secret change.
	 */
	public AdminResult updateAccountSecret(final String addr, String userName, final String newPassword, final long timeoutMillis) throws RemotingException,
			InterruptedException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());
		pro.put(CommonHeader.HtpAttrType.IS_UPDATE_SEC.name(), "1");

		Broker.BrokerAclAccount.Builder builder = Broker.BrokerAclAccount.newBuilder();
		builder.setAccessKey(ByteString.copyFromUtf8(userName + "\0"));
		builder.setSecretKey(ByteString.copyFromUtf8(newPassword + "\0"));
		pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int statusCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("updateAccountSecret,userName:[{}].---->BrokerAddr:[{}],[{}]",
				userName, addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

		if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
			log.error("delete account from broker [{}] exception {}", addr,
					"Error codes :" + statusCode + "，Exception :" + remark);
			return AdminResult.failure(statusCode, remark);
		}

		return AdminResult.success();
	}

	/**
	 * Sends the full account, including permissions, together with the secret-change flag.
	 * Whatever assembleData writes is what the broker receives.
	 */
	public AdminResult updateAccountSecret(final String addr, BrokerAclAccount account, final int brokerVersion, final long timeoutMillis) throws RemotingException,
			InterruptedException {
		Map<String, Object> pro = new HashMap<>();
		pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.ACL_ACCOUNT.name());
		pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.UPDATE_OP.name());
		pro.put(CommonHeader.HtpAttrType.IS_UPDATE_SEC.name(), "1");
		assembleData(account, pro, brokerVersion);

		RemotingCommand request =
				MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null :
						new Properties() {
							{
								put(CommonHeader.HtpAttrType.ACCESS_KEY.name(), clientConfig.getUsername());
								put(CommonHeader.HtpAttrType.ACCESS_SEC.name(), clientConfig.getPassword());
							}
						});

		RemotingCommand response = remotingClient.invokeSync(addr, request, timeoutMillis);
		assert response != null;

		int statusCode = response.getStatusCode();
		String remark = response.getRemark();
		log.info("updateAccountSecret,accountInfo:[{}].---->BrokerAddr:[{}],[{}]",
				account, addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));

		if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
			log.error("delete account secret from broker [{}] exception {}", addr,
					"Error codes :" + statusCode + "，Exception :" + remark);
			return AdminResult.failure(statusCode, remark);
		}

		return AdminResult.success();
	}
}
