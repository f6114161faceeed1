// Stand-in for the name server and broker (not product code): the broker commands except admin (2100).
package com.pelbevia.stubs;

import com.google.protobuf.ByteString;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.htp.client.proto.ClientBroker;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.Metrics;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.pelbevia.stubs.StubServer.body;
import static com.pelbevia.stubs.StubServer.reply;
import static com.pelbevia.stubs.StubStore.bs;
import static com.pelbevia.stubs.StubStore.str;

/**
 * Broker role: client heartbeats and unregistering, sends (stored per namespace and topic, delayed
 * ones held until due), pulls, acks, rollback, fetch by offset message id, consumer progress,
 * consumer stats and client instances.
 *
 * Pull positions (CbConsumerPullMsgReq.offset.consumequeue_offset, as the client's PullType sets it):
 * an offset >= 0 pulls from that offset; -1 (continue) from the group's cursor, a new group from the
 * first message; -3 (end-continue) from the group's cursor, a new group from the end (only messages
 * sent later); -2 (latest) the newest message the group has not been handed yet. Messages whose tag
 * does not match the group's filter rule are skipped (and count as consumed). Without auto-ack,
 * handed-out messages not acked within server_config.consumer_ack_timeout seconds are handed out
 * again. An empty pull waits (long polling) for at most its suspend time (the request's timeout field,
 * in seconds; 0 = answer at once), then answers CB_MSG_REACHED_TOPIC_END.
 */
class BrokerHandler {
    static final int[] BROKER_CODES = {2000, 2002, 2004, 2023, 2029, 2031, 2032, 2034, 2036, 2039, 2060, 2062, 2100,
            2110, 2112, 2114, 2116};

    private final StubServer server;
    private final StubStore store;

    BrokerHandler(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    RemotingCommand handle(RemotingCommand request, Channel channel) throws Exception {
        int ok = ResponseCode.SUCCESS.getStateCode();
        switch (request.getCommandType()) {
            case 0:
            case 1001:
            case 1002:
                return reply(request, ok, null, null);
            case 2000:
                heartbeat(ClientBroker.CbHeartbeatRequest.parseFrom(body(request)), channel);
                return reply(request, ok, null, null);
            case 2002:
                unregister(ClientBroker.CbUnRegisterClientRequest.parseFrom(body(request)));
                return reply(request, ok, null, null);
            case 2004:
            case 2110:
            case 2112:
            case 2114:
            case 2116:
                return send(request, ClientBroker.CbProducerSendMessageReq.parseFrom(body(request)));
            case 2023: {
                ClientBroker.CbHandshakeResp.Builder resp = ClientBroker.CbHandshakeResp.newBuilder();
                NameServerHandler.addProtocols(BROKER_CODES, resp::addProtocolList);
                return reply(request, ok, null, resp.build());
            }
            case 2029:
                return reply(request, ok, null, fetchByMsgId(ClientBroker.CbFetchMessageByOffsetMsgIdReq.parseFrom(body(request))));
            case 2031:
                return rollback(request, ClientBroker.CbConsumerMsgRollbackReq.parseFrom(body(request)));
            case 2032: {
                String group = str(ClientBroker.CbTopicClientIdRequest.parseFrom(body(request)).getGroup());
                List<String> ids = new ArrayList<>();
                for (StubStore.ClientInfo client : store.clients.values()) {
                    if (client.consumerGroups.containsKey(group)) {
                        ids.add(client.clientId);
                    }
                }
                return reply(request, ok, String.join(",", ids), null);
            }
            case 2036:
                ack(ClientBroker.CbConsumerMsgAckReq.parseFrom(body(request)));
                return reply(request, ok, null, null);
            case 2039: {
                ClientBroker.CbConsumerProgressQueryReq req = ClientBroker.CbConsumerProgressQueryReq.parseFrom(body(request));
                StubStore.TopicData data = store.topic(str(req.getDomain()), str(req.getTopic()));
                if (data == null) {
                    return topicNotExist(request, str(req.getDomain()), str(req.getTopic()));
                }
                return reply(request, ok, null, progress(data, req.getGroupList()));
            }
            case 2060:
                return reply(request, ok, null, consumerStats(Metrics.CbConsumerStatsReq.parseFrom(body(request))));
            case 2062:
                return reply(request, ok, null, clientInstances(Metrics.CbFetchClientInstanceReq.parseFrom(body(request))));
            default:
                return reply(request, ResponseCode.REQUEST_CODE_NOT_SUPPORTED.getStateCode(),
                        "request code " + request.getCommandType() + " is not supported", null);
        }
    }

    static RemotingCommand topicNotExist(RemotingCommand request, String namespace, String topic) {
        return reply(request, CommonHeader.StatusCode.CB_TOPIC_NOT_EXIST.getNumber(),
                "topic [" + namespace + "/" + topic + "] not exist", null);
    }

    static CommonHeader.MessageOffset offset(long consumeQueueOffset, long raftEntryIndex) {
        return CommonHeader.MessageOffset.newBuilder().setConsumequeueOffset(consumeQueueOffset).setRaftEntryIndex(raftEntryIndex).build();
    }

    CommonHeader.MessageOffset offsetOf(StubStore.TopicData data, long consumeQueueOffset) {
        StubStore.StoredMessage message = store.messageAt(data, consumeQueueOffset);
        return offset(consumeQueueOffset, message == null ? 0 : message.entryIndex);
    }

    private static String account(CommonHeader.Common header) {
        for (CommonHeader.KeyValueAttr attr : header.getAttrsList()) {
            if (CommonHeader.HtpAttrType.ACCESS_KEY.name().equals(str(attr.getKey()))) {
                return str(attr.getValue());
            }
        }
        return "";
    }

    private static void touch(Map<String, long[]> groups, String group, long now) {
        long[] times = groups.get(group);
        if (times == null) {
            groups.put(group, new long[]{now, now});
        } else {
            times[1] = now;
        }
    }

    private void heartbeat(ClientBroker.CbHeartbeatRequest hb, Channel channel) {
        String id = str(hb.getClientId());
        StubStore.ClientInfo client = store.clients.get(id);
        if (client == null) {
            client = new StubStore.ClientInfo();
            client.clientId = id;
            store.clients.put(id, client);
        }
        if (channel != null && channel.remoteAddress() instanceof InetSocketAddress) {
            InetSocketAddress remote = (InetSocketAddress) channel.remoteAddress();
            client.ip = remote.getAddress().getHostAddress();
            client.port = remote.getPort();
            client.channel = channel;
        }
        client.version = str(hb.getClientVersion());
        client.language = hb.getLanguage().name();
        client.account = account(hb.getCommonHeader());
        long now = System.currentTimeMillis();
        for (ClientBroker.ProducerData producer : hb.getProducerListList()) {
            touch(client.producerGroups, str(producer.getGroup()), now);
        }
        for (ClientBroker.ConsumerData consumer : hb.getConsumerListList()) {
            String group = str(consumer.getGroup());
            touch(client.consumerGroups, group, now);
            List<String[]> topics = new ArrayList<>();
            for (ClientBroker.Resource resource : consumer.getTopicList()) {
                topics.add(new String[]{str(resource.getDomain()), str(resource.getTopic())});
            }
            client.consumerTopics.put(group, topics);
            client.messageModels.put(group, consumer.getMessageModelValue());
        }
    }

    private void unregister(ClientBroker.CbUnRegisterClientRequest req) {
        StubStore.ClientInfo client = store.clients.get(str(req.getClientId()));
        if (client == null) {
            return;
        }
        String producer = str(req.getProducerGroup());
        String consumer = str(req.getConsumerGroup());
        client.producerGroups.remove(producer);
        client.consumerGroups.remove(consumer);
        client.consumerTopics.remove(consumer);
        if (client.producerGroups.isEmpty() && client.consumerGroups.isEmpty()) {
            store.clients.remove(client.clientId);
        }
    }

    /** A closed connection drops the clients that sent their heartbeats over it. */
    void dropChannel(Channel channel) {
        Iterator<StubStore.ClientInfo> it = store.clients.values().iterator();
        while (it.hasNext()) {
            if (it.next().channel == channel) {
                it.remove();
            }
        }
    }

    private static long dueTime(ClientBroker.SystemProperties attrs, long now) {
        long delivery = attrs.getDeliveryTime();
        if (delivery >= 1000000000000L) {
            return delivery;
        }
        if (delivery > 0) {
            return now + delivery;
        }
        long level = attrs.getDelayLevel();
        if (level > 0) {
            return now + StubStore.DELAY_LEVEL_MS[(int) Math.min(level, StubStore.DELAY_LEVEL_MS.length) - 1];
        }
        return now;
    }

    private RemotingCommand send(RemotingCommand request, ClientBroker.CbProducerSendMessageReq req) {
        for (ClientBroker.ProducerMessageBuffer buffer : req.getMessagesList()) {
            String namespace = str(buffer.getTopic().getDomain());
            String topic = str(buffer.getTopic().getTopic());
            if (store.topic(namespace, topic) == null) {
                if (!server.autoCreateTopic || !store.namespaces.containsKey(namespace)) {
                    return topicNotExist(request, namespace, topic);
                }
                store.createTopic(namespace, topic);
            }
        }
        long now = System.currentTimeMillis();
        long entryIndex = store.nextEntryIndex++;
        int index = 0;
        ClientBroker.ProducerSendMessageEntry.Builder entry = ClientBroker.ProducerSendMessageEntry.newBuilder()
                .setStatus(CommonHeader.StatusCode.SUCCESS.getNumber());
        for (ClientBroker.ProducerMessageBuffer buffer : req.getMessagesList()) {
            StubStore.TopicData data = store.topic(str(buffer.getTopic().getDomain()), str(buffer.getTopic().getTopic()));
            for (ClientBroker.MessageBuffer message : buffer.getMessageList()) {
                StubStore.StoredMessage stored = new StubStore.StoredMessage();
                stored.namespace = data.namespace;
                stored.topic = data.name;
                stored.entryIndex = entryIndex;
                stored.entryMsgOffset = index++;
                stored.tag = str(message.getSystemAttr().getTag());
                long due = dueTime(message.getSystemAttr(), now);
                if (due > now) {
                    stored.dueTime = due;
                    stored.buffer = message.toBuilder()
                            .setSystemAttr(message.getSystemAttr().toBuilder().setDeliveryTime(due)).build();
                    store.scheduled.add(stored);
                } else {
                    stored.buffer = message;
                    store.append(data, stored);
                }
                store.byMsgId.put(stored.msgIdKey(), stored);
                entry.addOffsetMsgid(msgId(stored));
            }
        }
        return reply(request, ResponseCode.SUCCESS.getStateCode(), null,
                ClientBroker.CbProducerSendMessageResp.newBuilder().addEntries(entry).build());
    }

    private static ClientBroker.OffsetMsgId msgId(StubStore.StoredMessage stored) {
        return ClientBroker.OffsetMsgId.newBuilder().setRaftTerm(StubStore.RAFT_TERM)
                .setRaftEntryIndex(stored.entryIndex).setEntryMsgOffset(stored.entryMsgOffset).build();
    }

    private static ClientBroker.ConsumerMessageBuffer toBuffer(StubStore.StoredMessage stored) {
        return ClientBroker.ConsumerMessageBuffer.newBuilder()
                .setOffset(offset(stored.offset, stored.entryIndex))
                .setOffsetMsgid(msgId(stored))
                .setMessage(stored.buffer)
                .build();
    }

    private ClientBroker.CbFetchMessageByOffsetMsgIdResp fetchByMsgId(ClientBroker.CbFetchMessageByOffsetMsgIdReq req) {
        ClientBroker.CbFetchMessageByOffsetMsgIdResp.Builder resp = ClientBroker.CbFetchMessageByOffsetMsgIdResp.newBuilder();
        for (ClientBroker.OffsetMsgId id : req.getOffsetMsgIdList()) {
            StubStore.StoredMessage stored = id.getRaftTerm() == StubStore.RAFT_TERM
                    ? store.byMsgId.get(StubStore.StoredMessage.key(id.getRaftEntryIndex(), id.getEntryMsgOffset())) : null;
            ClientBroker.OffsetMsgIdData.Builder data = ClientBroker.OffsetMsgIdData.newBuilder();
            if (stored == null) {
                data.setStatusValue(CommonHeader.StatusCode.CB_MESSAGE_NOT_FOUND.getNumber());
            } else {
                data.setStatusValue(CommonHeader.StatusCode.SUCCESS.getNumber())
                        .setTopic(ClientBroker.Resource.newBuilder().setDomain(bs(stored.namespace)).setTopic(bs(stored.topic)))
                        .setMessages(toBuffer(stored));
            }
            resp.addMessages(data);
        }
        return resp.build();
    }

    private RemotingCommand rollback(RemotingCommand request, ClientBroker.CbConsumerMsgRollbackReq req) {
        String namespace = str(req.getTopic().getDomain());
        String topic = str(req.getTopic().getTopic());
        StubStore.TopicData data = store.topic(namespace, topic);
        if (data == null) {
            return topicNotExist(request, namespace, topic);
        }
        StubStore.GroupState state = data.group(str(req.getGroup().getGroupName()));
        state.cursor = state.ackOffset;
        return reply(request, ResponseCode.SUCCESS.getStateCode(), null, null);
    }

    private void ack(ClientBroker.CbConsumerMsgAckReq req) {
        StubStore.TopicData data = store.topic(str(req.getTopic().getDomain()), str(req.getTopic().getTopic()));
        if (data == null) {
            return;
        }
        StubStore.GroupState state = data.group(str(req.getGroup().getGroupName()));
        for (ClientBroker.ConsumerAckMessageEntry entry : req.getAckList()) {
            acknowledge(data, state, entry.getOffset().getConsumequeueOffset());
        }
    }

    private void acknowledge(StubStore.TopicData data, StubStore.GroupState state, long offset) {
        StubStore.StoredMessage stored = store.messageAt(data, offset);
        if (stored == null || offset <= state.ackOffset) {
            return;
        }
        state.ackedBytes += stored.buffer.getData().size();
        state.ackOffset = offset;
    }

    /** The broker-side suspend time of a pull, in seconds (CbConsumerPullMsgReq.timeout). */
    long suspendSeconds(RemotingCommand request) throws Exception {
        return ClientBroker.CbConsumerPullMsgReq.parseFrom(body(request)).getTimeout();
    }

    /** One pull attempt; null = nothing to hand out yet and the deadline has not passed (the caller parks it). */
    RemotingCommand pull(RemotingCommand request, long deadline, boolean first) throws Exception {
        ClientBroker.CbConsumerPullMsgReq req = ClientBroker.CbConsumerPullMsgReq.parseFrom(body(request));
        String namespace = str(req.getTopic().getDomain());
        String topic = str(req.getTopic().getTopic());
        StubStore.TopicData data = store.topic(namespace, topic);
        if (data == null) {
            return topicNotExist(request, namespace, topic);
        }
        String group = str(req.getGroup().getGroupName());
        StubStore.GroupState state = data.group(group);
        long now = System.currentTimeMillis();
        if (first) {
            state.pullCount++;
        }
        long min = data.minOffset();
        long max = data.maxOffset();
        long requested = req.getOffset().getConsumequeueOffset();
        long ackTimeout = store.configLong("server_config.consumer_ack_timeout", 30L) * 1000L;
        if (!req.getAutoAck() && state.cursor > state.ackOffset && now - state.lastDeliver > ackTimeout) {
            state.cursor = state.ackOffset;
        }
        long start;
        if (requested >= 0) {
            if (requested > max + 1) {
                return reply(request, CommonHeader.StatusCode.CB_MSG_OFFSET_OVERFLOW.getNumber(),
                        "offset " + requested + " is beyond the end " + max, pullResp(data, null));
            }
            start = requested;
        } else if (requested == -2) {
            start = Math.max(state.cursor + 1, max);
        } else if (requested == -3) {
            if (!state.positioned) {
                state.cursor = max;
            }
            start = state.cursor + 1;
        } else {
            start = state.cursor + 1;
        }
        state.positioned = true;
        if (min >= 0) {
            start = Math.max(start, min);
        }
        int num = req.getPullNum() > 0 ? req.getPullNum() : 1;
        List<ClientBroker.ConsumerMessageBuffer> found = new ArrayList<>();
        long last = start - 1;
        for (long o = start; o <= max && found.size() < num; o++) {
            StubStore.StoredMessage stored = store.messageAt(data, o);
            last = o;
            if (!store.matchesFilter(group, stored.tag)) {
                if (state.ackOffset == o - 1) {
                    state.ackOffset = o;
                }
                continue;
            }
            found.add(toBuffer(stored));
            if (req.getAutoAck()) {
                acknowledge(data, state, o);
            }
        }
        if (requested < 0 && last > state.cursor) {
            state.cursor = last;
        }
        if (found.isEmpty()) {
            if (now < deadline) {
                return null;
            }
            return reply(request, CommonHeader.StatusCode.CB_MSG_REACHED_TOPIC_END.getNumber(),
                    "no new message in [" + namespace + "/" + topic + "]", pullResp(data, null));
        }
        state.lastDeliver = now;
        return reply(request, ResponseCode.SUCCESS.getStateCode(), null, pullResp(data, found));
    }

    private ClientBroker.CbConsumerPullMsgResp pullResp(StubStore.TopicData data, List<ClientBroker.ConsumerMessageBuffer> found) {
        ClientBroker.CbConsumerPullMsgResp.Builder resp = ClientBroker.CbConsumerPullMsgResp.newBuilder()
                .setTopicMinOffset(offsetOf(data, data.minOffset()))
                .setTopicMaxOffset(offsetOf(data, data.maxOffset()));
        if (found != null) {
            resp.addAllMessages(found);
        }
        return resp.build();
    }

    /** Progress of the given groups (all known groups when none given) on one topic. */
    ClientBroker.CbConsumerProgressQueryResp progress(StubStore.TopicData data, List<ByteString> groups) {
        ClientBroker.CbConsumerProgressQueryResp.Builder resp = ClientBroker.CbConsumerProgressQueryResp.newBuilder()
                .setMinOffset(offsetOf(data, data.minOffset()))
                .setMaxOffset(offsetOf(data, data.maxOffset()));
        resp.addAllProgressList(groupProgress(data, groups));
        return resp.build();
    }

    List<ClientBroker.GroupProgress> groupProgress(StubStore.TopicData data, List<ByteString> groups) {
        List<String> names = new ArrayList<>();
        for (ByteString group : groups) {
            names.add(str(group));
        }
        if (names.isEmpty()) {
            names.addAll(store.groupsOf(data));
        }
        List<ClientBroker.GroupProgress> result = new ArrayList<>();
        for (String name : names) {
            StubStore.GroupState state = data.groups.get(name);
            int status = store.groupKnown(name) ? ResponseCode.SUCCESS.getStateCode()
                    : ResponseCode.CB_CONSUMER_NOT_REGISTER.getStateCode();
            result.add(ClientBroker.GroupProgress.newBuilder().setGroup(bs(name))
                    .setOffset(offsetOf(data, state == null ? -1 : state.ackOffset))
                    .setStatusCode(status).build());
        }
        return result;
    }

    private Metrics.CbConsumerStatsRsp consumerStats(Metrics.CbConsumerStatsReq req) {
        List<String[]> wanted = new ArrayList<>();
        for (Metrics.Consumer consumer : req.getConsumerList()) {
            wanted.add(new String[]{str(consumer.getDomain()), str(consumer.getTopic()), str(consumer.getGroup())});
        }
        if (wanted.isEmpty()) {
            for (Map<String, StubStore.TopicData> topics : store.namespaces.values()) {
                for (StubStore.TopicData data : topics.values()) {
                    for (String group : store.groupsOf(data)) {
                        wanted.add(new String[]{data.namespace, data.name, group});
                    }
                }
            }
        }
        Metrics.CbConsumerStatsRsp.Builder resp = Metrics.CbConsumerStatsRsp.newBuilder();
        for (String[] c : wanted) {
            Metrics.ConsumerStats.Builder stats = Metrics.ConsumerStats.newBuilder()
                    .setConsumer(Metrics.Consumer.newBuilder().setDomain(bs(c[0])).setTopic(bs(c[1])).setGroup(bs(c[2])))
                    .setConsumerOnlineCount(store.consumersOnline(c[2]));
            StubStore.TopicData data = store.topic(c[0], c[1]);
            if (data == null) {
                stats.setAckOffset(offset(-1, 0)).setTopicMinOffset(offset(-1, 0)).setTopicMaxOffset(offset(-1, 0));
            } else {
                StubStore.GroupState state = data.groups.get(c[2]);
                stats.setTopicMinOffset(offsetOf(data, data.minOffset()))
                        .setTopicMaxOffset(offsetOf(data, data.maxOffset()))
                        .setAckOffset(offsetOf(data, state == null ? -1 : state.ackOffset));
                if (state != null) {
                    stats.setMsgTotalSize(state.ackedBytes).setPullRequestCount(state.pullCount);
                }
            }
            for (StubStore.ClientInfo client : store.clients.values()) {
                Integer model = client.messageModels.get(c[2]);
                if (model != null) {
                    stats.setConsumeModelValue(model);
                }
            }
            resp.addConsumerStats(stats);
        }
        return resp.build();
    }

    private Metrics.CbFetchClientInstanceRsp clientInstances(Metrics.CbFetchClientInstanceReq req) {
        List<String> ids = new ArrayList<>();
        for (String id : req.getClientidList()) {
            ids.add(id.replace("\0", "").trim());
        }
        Metrics.CbFetchClientInstanceRsp.Builder resp = Metrics.CbFetchClientInstanceRsp.newBuilder()
                .setSocketConnNum(server.socketCount());
        for (StubStore.ClientInfo client : store.clients.values()) {
            if (!ids.isEmpty() && !ids.contains(client.clientId)) {
                continue;
            }
            Metrics.ClientSocket.Builder socket = Metrics.ClientSocket.newBuilder()
                    .setClientIp(client.ip == null ? "" : client.ip)
                    .setClientPort(client.port)
                    .setClientVersion(client.version)
                    .setLanguage(client.language);
            for (Map.Entry<String, long[]> group : client.producerGroups.entrySet()) {
                socket.addProducerGroup(Metrics.ClientProducerGroup.newBuilder().setGroupName(group.getKey())
                        .setCreateTime(group.getValue()[0]).setLastActiveTime(group.getValue()[1]));
            }
            for (Map.Entry<String, long[]> group : client.consumerGroups.entrySet()) {
                socket.addConsumerGroup(Metrics.ClientConsumerGroup.newBuilder().setGroupName(group.getKey())
                        .setCreateTime(group.getValue()[0]).setLastActiveTime(group.getValue()[1]));
            }
            resp.addInstanceList(Metrics.ClientInstance.newBuilder().setClientid(client.clientId)
                    .setAccount(client.account).addSocketList(socket));
        }
        return resp.build();
    }
}
