// Stand-in for the name server and broker (not product code): the name-server commands (1-17).
package com.pelbevia.stubs;

import com.google.protobuf.ByteString;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;

import java.util.Map;
import java.util.function.Consumer;

import static com.pelbevia.stubs.StubServer.body;
import static com.pelbevia.stubs.StubServer.reply;
import static com.pelbevia.stubs.StubStore.bs;
import static com.pelbevia.stubs.StubStore.str;

/**
 * Name-server role: routes (this process is the only broker), topic lists, broker clusters, cluster
 * names, offline-broker deletion, the name-server config (msg_trace.*) and handshakes. The licence
 * query is always refused. A deleted broker disappears from the broker-cluster and cluster-name
 * lists until restart; routes keep naming it, since the broker role of this process stays up.
 */
class NameServerHandler {
    static final int[] NAMESVR_CODES = {1, 5, 7, 9, 11, 13, 15, 17};
    static final int MSG_LIMIT_KIB = 4096;

    private final StubServer server;
    private final StubStore store;

    NameServerHandler(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    RemotingCommand handle(RemotingCommand request) throws Exception {
        int ok = ResponseCode.SUCCESS.getStateCode();
        switch (request.getCommandType()) {
            case 1:
                return reply(request, ok, null, route(ClientNamesvr.CnTopicRouteReq.parseFrom(body(request))));
            case 5:
                return reply(request, ok, null, allTopics(ClientNamesvr.CnGetAllTopicReq.parseFrom(body(request))));
            case 7:
                return reply(request, ok, null, brokerClusters(ClientNamesvr.CnGetBrokerClusterReq.parseFrom(body(request))));
            case 9: {
                ClientNamesvr.CnGetClusterNamesResp.Builder resp = ClientNamesvr.CnGetClusterNamesResp.newBuilder();
                if (server.brokerRegistered) {
                    resp.addClusterNames(bs(server.clusterName));
                }
                return reply(request, ok, null, resp.build());
            }
            case 11:
                return reply(request, ResponseCode.CN_LICENSE_INVALID.getStateCode(), "no licence data on this name server", null);
            case 13:
                return reply(request, ok, null, null);
            case 15:
                return deleteBroker(request, ClientNamesvr.CnDelBrokerNodeReq.parseFrom(body(request)));
            case 17:
                return reply(request, ok, null, config());
            default:
                return reply(request, ResponseCode.REQUEST_CODE_NOT_SUPPORTED.getStateCode(), "unsupported request code " + request.getCommandType(), null);
        }
    }

    private boolean clusterMatches(ByteString requested) {
        String name = str(requested);
        return name.isEmpty() || "null".equals(name) || name.equals(server.clusterName);
    }

    static void addProtocols(int[] codes, Consumer<CommonHeader.HtpProtocol> sink) {
        for (int code : codes) {
            sink.accept(CommonHeader.HtpProtocol.newBuilder().setCode(code).build());
        }
    }

    ClientNamesvr.BrokerConfigInfo brokerConfigInfo() {
        ClientNamesvr.BrokerConfigInfo.Builder info = ClientNamesvr.BrokerConfigInfo.newBuilder()
                .setIp(bs(StubServer.HOST))
                .setPort(server.getPort())
                .setAutoCreateTopic(server.autoCreateTopic)
                .setBrokerStatus(1)
                .setClusterName(bs(server.clusterName))
                .setBrokerName(bs(server.brokerName))
                .setMsgLimitSize(MSG_LIMIT_KIB);
        addProtocols(BrokerHandler.BROKER_CODES, info::addBrokerProtocol);
        return info.build();
    }

    private ClientNamesvr.CnTopicRouteResp route(ClientNamesvr.CnTopicRouteReq req) {
        ClientNamesvr.CnTopicRouteResp.Builder resp = ClientNamesvr.CnTopicRouteResp.newBuilder();
        boolean listed = clusterMatches(req.getClusterName());
        if (listed) {
            resp.addBrokerInfo(brokerConfigInfo());
        }
        for (ClientNamesvr.DomainTopicSet set : req.getDomainTopicsList()) {
            String namespace = str(set.getDomain());
            ClientNamesvr.DomainTopicRoute.Builder route = ClientNamesvr.DomainTopicRoute.newBuilder().setDomain(bs(namespace));
            for (ByteString topicName : set.getTopicsList()) {
                String topic = str(topicName);
                ClientNamesvr.TopicRouteInfo.Builder info = ClientNamesvr.TopicRouteInfo.newBuilder().setTopic(bs(topic));
                if (listed && store.topic(namespace, topic) != null) {
                    info.addBrokerIndex(0);
                }
                route.addRouteInfo(info);
            }
            resp.addTopicRoute(route);
        }
        addProtocols(NAMESVR_CODES, resp::addNamesvrProtocol);
        return resp.build();
    }

    private ClientNamesvr.CnGetAllTopicResp allTopics(ClientNamesvr.CnGetAllTopicReq req) {
        ClientNamesvr.CnGetAllTopicResp.Builder resp = ClientNamesvr.CnGetAllTopicResp.newBuilder();
        if (!clusterMatches(req.getClusterName())) {
            return resp.build();
        }
        String only = str(req.getDomain());
        for (Map.Entry<String, Map<String, StubStore.TopicData>> ns : store.namespaces.entrySet()) {
            if (!only.isEmpty() && !only.equals(ns.getKey())) {
                continue;
            }
            ClientNamesvr.DomainTopicSet.Builder set = ClientNamesvr.DomainTopicSet.newBuilder().setDomain(bs(ns.getKey()));
            for (String topic : ns.getValue().keySet()) {
                set.addTopics(bs(topic));
            }
            resp.addDomainTopics(set);
        }
        return resp.build();
    }

    private ClientNamesvr.CnGetBrokerClusterResp brokerClusters(ClientNamesvr.CnGetBrokerClusterReq req) {
        ClientNamesvr.CnGetBrokerClusterResp.Builder resp = ClientNamesvr.CnGetBrokerClusterResp.newBuilder();
        String cluster = str(req.getClusterName());
        if (!server.brokerRegistered || (!cluster.isEmpty() && !cluster.equals(server.clusterName))) {
            return resp.build();
        }
        ClientNamesvr.BrokerRaftInfo raft = ClientNamesvr.BrokerRaftInfo.newBuilder()
                .setBrokerId(0)
                .setRole(3)
                .setRaftId(1)
                .setRaftTerm(StubStore.RAFT_TERM)
                .setBrokerName(bs(server.brokerName))
                .setIp(bs(StubServer.HOST))
                .setPort(server.getPort())
                .setRegisterTime(server.startTime)
                .setLastActiveTime(System.currentTimeMillis())
                .setState(0)
                .setBrokerVer(bs("stand-in"))
                .build();
        resp.addBrokerCluster(ClientNamesvr.BrokerClusterInfo.newBuilder().setBrokerConfig(brokerConfigInfo()).addRaftNodes(raft));
        return resp.build();
    }

    private RemotingCommand deleteBroker(RemotingCommand request, ClientNamesvr.CnDelBrokerNodeReq req) {
        String cluster = str(req.getClusterName());
        String name = str(req.getBrokerName());
        String raftId = str(req.getRaftId());
        boolean match = server.brokerRegistered && cluster.equals(server.clusterName)
                && (name.isEmpty() || name.equals(server.brokerName)) && (raftId.isEmpty() || "1".equals(raftId));
        if (!match) {
            return reply(request, ResponseCode.CN_BROKER_NOT_EXIST.getStateCode(),
                    "no broker [" + cluster + "/" + name + "/" + raftId + "] registered", null);
        }
        server.brokerRegistered = false;
        return reply(request, ResponseCode.SUCCESS.getStateCode(), null, null);
    }

    private ClientNamesvr.CnGetCfgInfoResp config() {
        ClientNamesvr.CnGetCfgInfoResp.Builder resp = ClientNamesvr.CnGetCfgInfoResp.newBuilder();
        String[][] entries = {
                {"msg_trace.enable", server.config.getProperty("msg_trace.enable", "0")},
                {"msg_trace.client_addr", server.config.getProperty("msg_trace.client_addr", "")},
                {"msg_trace.server_addr", server.config.getProperty("msg_trace.server_addr", "")},
                {"cluster_name", server.clusterName}};
        for (String[] entry : entries) {
            resp.addInfo(ClientBroker.ConfigInfo.newBuilder().setConfigName(entry[0]).setConfigValue(bs(entry[1])));
        }
        return resp.build();
    }
}
