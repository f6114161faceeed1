package com.pelbevia.client.tools.admin;

import com.google.protobuf.InvalidProtocolBufferException;
import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.CheckType;
import com.pelbevia.client.common.NameServerAddressUtils;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.GroupFilterRule;
import com.pelbevia.client.remoting.common.NettyClientConfig;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.util.ServerUtil;
import com.pelbevia.client.utils.Validators;
import io.netty.channel.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.Properties;

/**
 * Admin client used by the command line. It is itself the ClientConfig handed to TLQClientAPIImpl,
 * so the account set with setUsername/setPassword (-p) reaches the ACL hook and the admin requests.
 * The API object is created in start(), after all settings are applied. Name-server calls go to
 * getNamesrvAddr(), broker calls to getBrokerAddr().
 */
public class DefaultHTPAdmin extends ClientConfig {
    private static final Logger log = LoggerFactory.getLogger(DefaultHTPAdmin.class);

    /**
     * Timeout of every admin request, in milliseconds.
     */
    private static final long TIMEOUT_MILLIS = 5000L;

    /**
     * Protocol version sent with the admin requests that take one; the other admin requests
     * of TLQClientAPIImpl send 1 as well.
     */
    private static final Integer ADMIN_VERSION = 1;

    /**
     * May be null. When set, it is registered on every API object created, including the ones made
     * by checkLinkConnect.
     */
    private final RPCHook rpcHook;

    /**
     * Null until start() and again after shutdown(). Every admin call except checkLinkConnect
     * needs start() first, or it fails with a NullPointerException.
     */
    private TLQClientAPIImpl tlqClientAPI;

    public DefaultHTPAdmin() {
        this(null);
    }

    public DefaultHTPAdmin(RPCHook rpcHook) {
        super();
        this.rpcHook = rpcHook;
    }

    private TLQClientAPIImpl createClientAPI() {
        // This admin is passed as the client config, so the account and addresses set on it are
        // the ones used. The NettyClientConfig keeps its defaults.
        TLQClientAPIImpl clientAPI = new TLQClientAPIImpl(new NettyClientConfig(), this);
        if (rpcHook != null) {
            clientAPI.getRemotingClient().registerRPCHook(rpcHook);
        }
        return clientAPI;
    }

    public void start() {
        // A second start() keeps the running API object. The check is not synchronized, so call
        // start() from one thread.
        if (tlqClientAPI == null) {
            tlqClientAPI = createClientAPI();
            tlqClientAPI.start();
        }
    }

    public void shutdown() {
        if (tlqClientAPI != null) {
            tlqClientAPI.shutdown();
            // Cleared so that a later start() creates a fresh API object.
            tlqClientAPI = null;
        }
    }

    public List<BrokerClusterInfo> fetchBrokerListOrByClusterName(String clusterName)
            throws RemotingException, InterruptedException, TLQClientException {
        return tlqClientAPI.getBrokerCluster(getNamesrvAddr(), clusterName, TIMEOUT_MILLIS);
    }

    public AdminResult queryClientInstance(List<String> clientIds)
            throws RemotingException, InterruptedException, TLQClientException {
        return tlqClientAPI.queryProducerAndConsumerClient(getBrokerAddr(), clientIds, TIMEOUT_MILLIS);
    }

    /**
     * Each rule is first checked with Validators.checkHtpCons(GROUP_FILTER_RULE); a bad rule fails
     * with 400 and nothing is sent.
     */
    public AdminResult createGroupFilterRule(List<GroupFilterRule> groupFilterRules)
            throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        // Every rule is checked before anything is sent, so one bad rule stops the whole list. The
        // first failure's message is returned.
        for (GroupFilterRule rule : groupFilterRules) {
            try {
                Validators.checkHtpCons(CheckType.GROUP_FILTER_RULE, rule.getSubExpr());
            } catch (TLQClientException e) {
                return AdminResult.failure(400, e.getMessage());
            }
        }
        // An empty list passes the check and is sent as it is.
        return tlqClientAPI.createGroupFilterRule(getBrokerAddr(), groupFilterRules, TIMEOUT_MILLIS, ADMIN_VERSION);
    }

    public AdminResult delGroupFilterRule(List<String> groupNames) throws RemotingException, InterruptedException {
        return tlqClientAPI.deleteGroupFilterRule(getBrokerAddr(), groupNames, TIMEOUT_MILLIS, ADMIN_VERSION);
    }

    public AdminResult queryGroupFilterRule(List<String> groupNames)
            throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        return tlqClientAPI.queryGroupFilterRule(getBrokerAddr(), groupNames, TIMEOUT_MILLIS, ADMIN_VERSION);
    }

    public AdminResult getLicenseInfo() throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        return tlqClientAPI.getLicenseInfo(getNamesrvAddr(), TIMEOUT_MILLIS);
    }

    /**
     * Opens a connection to addr with a fresh API object of its own (the admin need not be
     * started). The result is successful only when the connection is active; on both outcomes its
     * data is that API object, which the caller shuts down.
     */
    public AdminResult checkLinkConnect(String addr) {
        // A separate API object, so the admin's own connection is not touched. It stays running
        // after return; the caller shuts it down through the result data.
        TLQClientAPIImpl clientAPI = createClientAPI();
        clientAPI.start();
        try {
            // A blank network card setting falls back to the card chosen by getWorkCard(null).
            String netWorkCard = UtilAll.isBlank(getNetWorkCard()) ? NameServerAddressUtils.getWorkCard(null) : getNetWorkCard();
            Channel channel = clientAPI.getAndCreateConnection(NameServerAddressUtils.nameServerAddressIP(addr, netWorkCard));
            if (channel != null && channel.isActive()) {
                return AdminResult.build(true, ResponseCode.SUCCESS.getStateCode(), null, clientAPI);
            }
            return AdminResult.build(false, ResponseCode.FAIL.getStateCode(), "connect to " + addr + " failed", clientAPI);
        } catch (Exception e) {
            log.warn("check link connect to [{}] failed: {}", addr, e.getMessage());
            // Any exception, including one from address resolution, becomes a failed result
            // instead of being thrown. The API object is still returned so it can be shut down.
            return AdminResult.build(false, ResponseCode.FAIL.getStateCode(), e.getMessage(), clientAPI);
        }
    }

    public AdminResult deleteOfflineBrokerList(String clusterName, String brokerName, String raftId)
            throws RemotingException, InterruptedException {
        return tlqClientAPI.deleteOfflineBrokerList(getNamesrvAddr(), clusterName, brokerName, raftId, TIMEOUT_MILLIS);
    }

    public AdminResult getBrokerConfig() throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        return tlqClientAPI.getBrokerConfig(getBrokerAddr(), TIMEOUT_MILLIS);
    }

    /**
     * Only the keys listed by ServerUtil.checkBrokerConfig are sent; any other key fails with 400.
     */
    public AdminResult updateBrokerConfig(Properties properties) throws RemotingException, InterruptedException {
        if (!ServerUtil.checkBrokerConfig(properties)) {
            // The message lists every key in the set, not only the rejected ones, and nothing is
            // sent.
            return AdminResult.failure(400, "brokerConfig key " + properties.keySet() + " is invalid");
        }
        return tlqClientAPI.updateBrokerConfig(getBrokerAddr(), properties, TIMEOUT_MILLIS);
    }

    public AdminResult fetchNamespaceFromBroker()
            throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        return tlqClientAPI.fetchNamespaceFromBroker(getBrokerAddr(), TIMEOUT_MILLIS);
    }

    public AdminResult fetchTopicListFromBroker(String namespace)
            throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        return tlqClientAPI.fetchTopicListFromBroker(getBrokerAddr(), namespace, TIMEOUT_MILLIS);
    }

    public AdminResult statisticsMessage(String namespace, List<String> topics)
            throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        return tlqClientAPI.statisticsMessage(getBrokerAddr(), namespace, topics, TIMEOUT_MILLIS, ADMIN_VERSION);
    }

    public AdminResult brokerResourceMoni() throws RemotingException, InterruptedException, InvalidProtocolBufferException {
        return tlqClientAPI.brokerResourceMoni(getBrokerAddr(), TIMEOUT_MILLIS);
    }
}
