package com.pelbevia.client.common;

/**
 * Topic zone entry of the deprecated name-server topic update and topic list requests. Those
 * requests have no wire format, so the entry carries no fields.
 */
public class CNTopicZoneInfo {
}
