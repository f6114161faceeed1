package com.pelbevia.client.common;

/**
 * Life-cycle state of a client service.
 */
public enum ServiceState {
    CREATE_JUST,
    RUNNING,
    SHUTDOWN_ALREADY,
    START_FAILED
}
