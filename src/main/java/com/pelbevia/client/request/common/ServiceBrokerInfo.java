package com.pelbevia.client.request.common;

/**
 * Answer to a request/reply heartbeat. The request/reply commands have no wire format, so it
 * carries no fields.
 */
public class ServiceBrokerInfo {
}
