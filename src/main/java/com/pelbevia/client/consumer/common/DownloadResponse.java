package com.pelbevia.client.consumer.common;

/**
 * Result of the deprecated file download command. The command has no wire format, so the response
 * carries no fields.
 */
public class DownloadResponse {
}
