package com.pelbevia.client.trace.hook;

import com.alibaba.fastjson.JSONObject;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.SendResult;
import com.pelbevia.client.producer.SendStatus;
import com.pelbevia.client.trace.TraceDispatcher;

import java.util.List;

/**
 * Turns send hook calls into trace records, one per message, given to the dispatcher once the
 * result (or failure) of the send is known: type SEND, msgid (of the send result for a single
 * message, else the message's own), group (producer group), domain, topic, tag, broker, requestId,
 * time (ms of the event) and success (no exception and status SEND_OK). Nothing is recorded
 * before the send.
 */
public class SendMessageTraceHookImpl implements SendMessageHook {

    private final TraceDispatcher traceDispatcher;

    public SendMessageTraceHookImpl(TraceDispatcher traceDispatcher) {
        this.traceDispatcher = traceDispatcher;
    }

    public TraceDispatcher getTraceDispatcher() {
        return traceDispatcher;
    }

    @Override
    public String hookName() {
        return "SendMessageTraceHook";
    }

    @Override
    public void sendMessageBefore(SendMessageContext context) {
    }

    @Override
    public void sendMessageAfter(SendMessageContext context) {
        if (context == null || context.getMessage() == null) {
            return;
        }
        List<Message> messages = context.getMessage();
        SendResult sendResult = context.getSendResult();
        // The batch result comes first, then the single result. With neither, status is null and
        // success is false.
        SendStatus status = context.getSendBatchResult() != null ? context.getSendBatchResult().getSendStatus()
                : sendResult != null ? sendResult.getSendStatus() : null;
        // Both conditions are needed. For example, SEND_OK together with an exception still counts
        // as a failure.
        boolean success = context.getException() == null && status == SendStatus.SEND_OK;
        // One timestamp for all records of this send.
        long now = System.currentTimeMillis();
        for (Message message : messages) {
            // One message with result msgid "X" records X. With several messages, each records its
            // own msgid, since one result id cannot name them all.
            String msgId = messages.size() == 1 && sendResult != null && sendResult.getMsgId() != null
                    ? sendResult.getMsgId() : message.getMsgId();
            JSONObject record = new JSONObject(true);
            record.put("type", "SEND");
            record.put("msgid", msgId);
            record.put("group", context.getProducerGroup());
            record.put("domain", context.getDomain());
            record.put("topic", message.getTopic());
            // "" for an untagged message, as the consume records of it have
            record.put("tag", message.getTag() == null ? "" : message.getTag());
            record.put("broker", context.getBrokerAddr());
            record.put("requestId", context.getRequestId());
            record.put("time", now);
            record.put("success", success);
            traceDispatcher.append(record);
        }
    }
}
