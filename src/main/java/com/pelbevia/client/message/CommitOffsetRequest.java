package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * Offset commit request (command 1023). No wire format is defined for it, so it carries only the common fields.
 */
public class CommitOffsetRequest extends CommonMessage {
}
