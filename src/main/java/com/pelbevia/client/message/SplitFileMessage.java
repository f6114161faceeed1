package com.pelbevia.client.message;

/**
 * One piece of a file message. The file-send command has no wire format, so the piece carries no
 * fields of its own.
 */
public class SplitFileMessage {
}
