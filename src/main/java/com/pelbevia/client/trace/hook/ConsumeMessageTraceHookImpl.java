package com.pelbevia.client.trace.hook;

import com.alibaba.fastjson.JSONObject;
import com.pelbevia.client.message.MessageExt;
import com.pelbevia.client.trace.TraceDispatcher;

/**
 * Turns consume hook calls into trace records, one per message, given to the dispatcher:
 * type (CONSUME_BEFORE, CONSUME_AFTER, CONSUME_ACK), msgid, group, domain, topic, tag, broker,
 * time (ms of the event), sendTime (of the message), plus success (after and ack) and requestId
 * (ack). The hook list of TLQConsumerInner is shared by all consumers, so only contexts of the
 * dispatcher's group are recorded.
 */
public class ConsumeMessageTraceHookImpl implements ConsumeMessageHook {

    private final TraceDispatcher traceDispatcher;

    public ConsumeMessageTraceHookImpl(TraceDispatcher traceDispatcher) {
        this.traceDispatcher = traceDispatcher;
    }

    public TraceDispatcher getTraceDispatcher() {
        return traceDispatcher;
    }

    @Override
    public String hookName() {
        return "ConsumeMessageTraceHook";
    }

    @Override
    public void consumeMessageBefore(ConsumeMessageContext context) {
        record(context, "CONSUME_BEFORE");
    }

    @Override
    public void consumeMessageAfter(ConsumeMessageContext context) {
        record(context, "CONSUME_AFTER");
    }

    @Override
    public void consumeMessageAck(ConsumeMessageContext context) {
        record(context, "CONSUME_ACK");
    }

    private void record(ConsumeMessageContext context, String type) {
        // No records for a null context or message list.
        if (context == null || context.getMsgList() == null) {
            return;
        }
        // A null group passes this check. Any other group must equal the dispatcher's group
        // exactly.
        if (context.getConsumerGroup() != null && !context.getConsumerGroup().equals(traceDispatcher.getGroup())) {
            return;
        }
        // All messages of one call share this timestamp.
        long now = System.currentTimeMillis();
        for (MessageExt message : context.getMsgList()) {
            // An ordered JSONObject serialises fields in the order they are put.
            JSONObject record = new JSONObject(true);
            record.put("type", type);
            record.put("msgid", message.getMsgId());
            record.put("group", context.getConsumerGroup());
            record.put("domain", context.getDomain());
            // The context's topic wins over the message's own topic.
            record.put("topic", context.getTopic() != null ? context.getTopic() : message.getTopic());
            record.put("tag", message.getTag());
            record.put("broker", context.getBrokerAddr());
            record.put("time", now);
            record.put("sendTime", message.getSendTime());
            if (!"CONSUME_BEFORE".equals(type)) {
                record.put("success", context.isSuccess());
            }
            if ("CONSUME_ACK".equals(type)) {
                record.put("requestId", context.getRequestId());
            }
            // The result is ignored; a refused record is simply lost here.
            traceDispatcher.append(record);
        }
    }
}
