package com.pelbevia.client.consumer;

/**
 * Result of the deprecated file pull. The file commands have no wire format, so it carries no
 * fields.
 */
public class PullFileResult {
}
