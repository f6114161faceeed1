package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * File piece send request (caller-chosen command type). No wire format is defined for it, so it carries only the common fields.
 */
public class FileRequest extends CommonMessage {
}
