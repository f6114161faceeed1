package com.pelbevia.client.consumer;

/**
 * Result of a file message pull. The file commands have no wire format, so it carries no fields.
 */
public class DownloadResult {
}
