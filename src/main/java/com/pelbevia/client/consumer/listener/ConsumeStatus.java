package com.pelbevia.client.consumer.listener;

/**
 * What a MessageListener answers for the messages it was given.
 */
public enum ConsumeStatus {
    /**
     * Consumed: with auto ack the messages are acknowledged to the broker.
     */
    CONSUME_SUCCESS,
    /**
     * Not consumed: the messages are given to the listener again a little later.
     */
    RECONSUME_LATER
}
