package com.pelbevia.client.request.common;

/**
 * A broker offering a request/reply service. The request/reply commands have no wire format, so it
 * carries no fields.
 */
public class BrokerInfo {
}
