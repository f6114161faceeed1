package com.pelbevia.client.consumer.common;

import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * Committed offset query (command 1024). No wire format is defined for it, so it carries only the
 * common fields.
 */
public class FetchCommittedOffsetRequest extends CommonMessage {
}
