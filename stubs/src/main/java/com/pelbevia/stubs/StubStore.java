// Stand-in for the name server and broker (not product code): the in-memory state of the one broker.
package com.pelbevia.stubs;

import com.google.protobuf.ByteString;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.ClientBroker;
import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Everything the stand-in broker keeps: namespaces and topics with their stored messages, the
 * per-group offsets of every topic, scheduled (delayed) messages, group filter rules, accounts,
 * white addresses, broker config and the connected clients. Not thread-safe: callers hold the
 * store's monitor ({@code synchronized (store)}).
 *
 * Offsets: the messages of a topic have consume-queue offsets 0, 1, 2, ...; an empty topic reports
 * min = max = -1. A group's ack offset is the offset of its last consumed message (-1 = none), its
 * cursor the offset of the last message handed out by a pull.
 */
class StubStore {
    /** Delay levels 1..18 in milliseconds. */
    static final long[] DELAY_LEVEL_MS = {1000L, 5000L, 10000L, 30000L, 60000L, 120000L, 180000L, 240000L, 300000L,
            360000L, 420000L, 480000L, 540000L, 600000L, 1200000L, 1800000L, 3600000L, 7200000L};
    static final long RAFT_TERM = 1L;

    final Map<String, Map<String, TopicData>> namespaces = new TreeMap<>();
    final Map<String, StoredMessage> byMsgId = new HashMap<>();
    final List<StoredMessage> scheduled = new ArrayList<>();
    final Map<String, String> filterRules = new TreeMap<>();
    final Map<String, Broker.BrokerAclAccount> accounts = new TreeMap<>();
    final Set<String> whiteAddrs = new LinkedHashSet<>();
    final Map<String, String> brokerConfig = new TreeMap<>();
    final Map<String, ClientInfo> clients = new LinkedHashMap<>();
    long nextEntryIndex = 1;

    static class TopicData {
        final String namespace;
        final String name;
        final List<StoredMessage> messages = new ArrayList<>();
        final Map<String, GroupState> groups = new TreeMap<>();
        long scheduledDelivered;

        TopicData(String namespace, String name) {
            this.namespace = namespace;
            this.name = name;
        }

        long minOffset() {
            return messages.isEmpty() ? -1 : messages.get(0).offset;
        }

        long maxOffset() {
            return messages.isEmpty() ? -1 : messages.get(messages.size() - 1).offset;
        }

        GroupState group(String group) {
            GroupState state = groups.get(group);
            if (state == null) {
                state = new GroupState();
                groups.put(group, state);
            }
            return state;
        }
    }

    static class StoredMessage {
        String namespace;
        String topic;
        long offset = -1;
        long entryIndex;
        int entryMsgOffset;
        long dueTime;
        String tag;
        ClientBroker.MessageBuffer buffer;

        String msgIdKey() {
            return key(entryIndex, entryMsgOffset);
        }

        static String key(long entryIndex, int entryMsgOffset) {
            return entryIndex + "@" + entryMsgOffset;
        }
    }

    static class GroupState {
        long ackOffset = -1;
        long cursor = -1;
        boolean positioned;
        long lastDeliver;
        long pullCount;
        long ackedBytes;
    }

    static class ClientInfo {
        String clientId;
        String ip;
        int port;
        String version;
        String language;
        String account;
        Channel channel;
        final Map<String, long[]> producerGroups = new TreeMap<>();
        final Map<String, long[]> consumerGroups = new TreeMap<>();
        final Map<String, List<String[]>> consumerTopics = new HashMap<>();
        final Map<String, Integer> messageModels = new HashMap<>();
    }

    TopicData topic(String namespace, String topic) {
        Map<String, TopicData> topics = namespaces.get(namespace);
        return topics == null ? null : topics.get(topic);
    }

    TopicData createTopic(String namespace, String topic) {
        TopicData data = new TopicData(namespace, topic);
        namespaces.get(namespace).put(topic, data);
        return data;
    }

    /** Appends a message to its topic, giving it the next consume-queue offset. */
    void append(TopicData data, StoredMessage message) {
        message.offset = data.messages.isEmpty() ? 0 : data.maxOffset() + 1;
        data.messages.add(message);
    }

    StoredMessage messageAt(TopicData data, long offset) {
        long min = data.minOffset();
        if (min < 0 || offset < min || offset > data.maxOffset()) {
            return null;
        }
        return data.messages.get((int) (offset - min));
    }

    /** Moves due scheduled messages into their topics; those whose topic is gone are dropped. */
    void deliverDue(long now) {
        for (int i = 0; i < scheduled.size(); ) {
            StoredMessage message = scheduled.get(i);
            if (message.dueTime > now) {
                i++;
                continue;
            }
            scheduled.remove(i);
            TopicData data = topic(message.namespace, message.topic);
            if (data == null) {
                byMsgId.remove(message.msgIdKey());
                continue;
            }
            append(data, message);
            data.scheduledDelivered++;
        }
    }

    /** The group filter rule of a group matches a tag when the rule is "*" or lists the tag among its "||" parts. */
    boolean matchesFilter(String group, String tag) {
        String rule = filterRules.get(group);
        if (rule == null || rule.trim().isEmpty() || "*".equals(rule.trim())) {
            return true;
        }
        for (String part : rule.split("\\|\\|")) {
            if (part.trim().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /** Groups known on a topic: those with offsets there plus those subscribed to it by heartbeat. */
    Set<String> groupsOf(TopicData data) {
        Set<String> result = new LinkedHashSet<>(data.groups.keySet());
        for (ClientInfo client : clients.values()) {
            for (Map.Entry<String, List<String[]>> entry : client.consumerTopics.entrySet()) {
                for (String[] nsTopic : entry.getValue()) {
                    if (nsTopic[0].equals(data.namespace) && nsTopic[1].equals(data.name)) {
                        result.add(entry.getKey());
                    }
                }
            }
        }
        return result;
    }

    boolean groupKnown(String group) {
        for (Map<String, TopicData> topics : namespaces.values()) {
            for (TopicData data : topics.values()) {
                if (data.groups.containsKey(group)) {
                    return true;
                }
            }
        }
        for (ClientInfo client : clients.values()) {
            if (client.consumerGroups.containsKey(group)) {
                return true;
            }
        }
        return false;
    }

    int consumersOnline(String group) {
        int count = 0;
        for (ClientInfo client : clients.values()) {
            if (client.consumerGroups.containsKey(group)) {
                count++;
            }
        }
        return count;
    }

    long totalMessages() {
        long total = 0;
        for (Map<String, TopicData> topics : namespaces.values()) {
            for (TopicData data : topics.values()) {
                total += data.messages.size();
            }
        }
        return total;
    }

    long configLong(String key, long defaultValue) {
        try {
            return Long.parseLong(brokerConfig.get(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** Drops the trailing NUL (and blanks) that the client appends to most strings. */
    static String str(ByteString bytes) {
        return bytes.toStringUtf8().replace("\0", "").trim();
    }

    /** A string the way the server sends names: NUL-terminated (the client trims it). */
    static ByteString bs(String value) {
        return ByteString.copyFromUtf8(value + '\0');
    }
}
