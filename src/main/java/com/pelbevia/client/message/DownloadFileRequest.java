package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * File download request (command 1013). No wire format is defined for it, so it carries only the common fields.
 */
public class DownloadFileRequest extends CommonMessage {
}
