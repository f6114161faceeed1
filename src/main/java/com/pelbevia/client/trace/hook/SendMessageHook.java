package com.pelbevia.client.trace.hook;

/**
 * Called by the producer before a message is sent and after its result (or failure) is known.
 */
public interface SendMessageHook {

    String hookName();

    /**
     * The trace hook records nothing here; all its records come from sendMessageAfter.
     */
    void sendMessageBefore(SendMessageContext context);

    void sendMessageAfter(SendMessageContext context);
}
