package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * Deprecated existing-topic query (command 6); it is sent header-only.
 */
public class TopicExistRequest extends CommonMessage {
}
