package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * Request/reply message (commands 1019 and 1519). No wire format is defined for it, so it carries only the common fields.
 */
public class Request extends CommonMessage {
}
