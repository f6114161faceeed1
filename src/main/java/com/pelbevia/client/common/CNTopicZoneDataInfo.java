package com.pelbevia.client.common;

/**
 * Topic zone query entry of the deprecated name-server topic list request. That request has no
 * wire format, so the entry carries no fields.
 */
public class CNTopicZoneDataInfo {
}
