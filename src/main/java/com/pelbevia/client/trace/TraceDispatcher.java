package com.pelbevia.client.trace;

import com.alibaba.fastjson.JSONObject;

/**
 * Sends message trace records to the trace log service.
 */
public interface TraceDispatcher {

    /**
     * The side of the client the dispatcher works for (TraceSwitch.startDispatcher passes PRODUCE
     * for consumers too); it only names the dispatcher's worker thread.
     */
    enum Type {
        /**
         * The constant name appears in the worker thread name, as in
         * AsyncTraceDispatcher_PRODUCE_<group>, and nowhere else.
         */
        PRODUCE,
        CONSUME
    }

    /**
     * Starts sending. clientAddr is the log service address for clients, serverAddrList a
     * comma-separated list of further addresses tried when it is blank or fails.
     */
    void start(String clientAddr, String serverAddrList) throws Exception;

    /**
     * The group whose traces the dispatcher sends.
     */
    String getGroup();

    /**
     * Queues one record; false when it was dropped (not started, stopped or queue full).
     */
    boolean append(JSONObject record);

    /**
     * Sends the records still queued and stops.
     */
    void shutdown();
}
