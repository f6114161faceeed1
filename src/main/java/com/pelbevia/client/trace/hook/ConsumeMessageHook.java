package com.pelbevia.client.trace.hook;

/**
 * Called by the consumers (through TLQConsumerInner.executeHookBefore/After/Ack) before pulled
 * messages are handed to the user, after that, and after they are acknowledged.
 */
public interface ConsumeMessageHook {

    String hookName();

    void consumeMessageBefore(ConsumeMessageContext context);

    void consumeMessageAfter(ConsumeMessageContext context);

    /**
     * Only records from this call carry requestId; success is recorded here and in after.
     */
    void consumeMessageAck(ConsumeMessageContext context);
}
