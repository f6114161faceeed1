package com.pelbevia.client.remoting.version;

import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.htp.client.proto.CommonHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Fits a send request (2004 and its variants 2110, 2116) to the server's protocol list: a variant
 * the server does not announce falls back to the plain send 2004, which every broker takes (all
 * variants carry the same CbProducerSendMessageReq body).
 */
public class ClientVersionProcessor {
    private static final Logger log = LoggerFactory.getLogger(ClientVersionProcessor.class);

    public void process(CommonMessage message, List<CommonHeader.HtpProtocol> serverProtocols) throws TLQClientException {
        // The plain send is never replaced. Any other command type whose code is missing from the
        // list becomes the plain send. Only codes are compared. The list must not be null.
        if (message.getCommandType() != MessageUtils.SEND_MESSAGE_COMMAND && find(serverProtocols, message.getCommandType()) == null) {
            log.debug("server does not take command {}, sending {} instead", message.getCommandType(), MessageUtils.SEND_MESSAGE_COMMAND);
            message.setCommandType(MessageUtils.SEND_MESSAGE_COMMAND);
        }
    }

    /**
     * First entry with a matching code, or null. An empty list gives null, so every variant would
     * fall back.
     */
    private static CommonHeader.HtpProtocol find(List<CommonHeader.HtpProtocol> protocols, int code) {
        for (CommonHeader.HtpProtocol protocol : protocols) {
            if (protocol.getCode() == code) {
                return protocol;
            }
        }
        return null;
    }
}
