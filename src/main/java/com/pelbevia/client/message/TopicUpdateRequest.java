package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * Deprecated topic update query (command 7); only the common fields are read by the encoder.
 */
public class TopicUpdateRequest extends CommonMessage {
}
