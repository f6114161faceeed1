package com.pelbevia.client.remoting.version;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.htp.client.proto.CommonHeader;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per server address, the protocol list (the command codes) the server announced in route
 * responses and handshakes, and fits outgoing messages to it. The table is shared by all instances
 * so getServerVersion can be asked statically. Addresses are keyed as "host:port" ("tcp://" or
 * another scheme prefix is dropped).
 */
public class VersionController {
    /**
     * Static and concurrent, so it is shared by every instance and thread. Each address's list is
     * replaced whole, never removed.
     */
    private static final Map<String, List<CommonHeader.HtpProtocol>> HTP_PROTO_TABLE = new ConcurrentHashMap<>();

    /**
     * A plain HashMap, so register processors before messages are fitted from several threads.
     */
    private final Map<Integer, ClientVersionProcessor> processorTable = new HashMap<>();

    public void registerProcessor(int requestCode, ClientVersionProcessor processor) {
        processorTable.put(requestCode, processor);
    }

    /**
     * A null addr or list is ignored and any earlier entry stays. An empty list is stored but then
     * reads the same as unknown.
     */
    public void putHtpProtoTable(String addr, List<CommonHeader.HtpProtocol> protocols) {
        if (addr != null && protocols != null) {
            HTP_PROTO_TABLE.put(key(addr), protocols);
        }
    }

    /** The protocol list known for addr; empty when the server has not announced one. */
    public static List<CommonHeader.HtpProtocol> getServerProtocols(String addr) {
        List<CommonHeader.HtpProtocol> protocols = addr == null ? null : HTP_PROTO_TABLE.get(key(addr));
        return protocols == null ? Collections.<CommonHeader.HtpProtocol>emptyList() : protocols;
    }

    /** The entry for code in the protocol list of addr, or null. */
    public static CommonHeader.HtpProtocol getServerProtocol(int code, String addr) {
        for (CommonHeader.HtpProtocol protocol : getServerProtocols(addr)) {
            if (protocol.getCode() == code) {
                return protocol;
            }
        }
        return null;
    }

    /**
     * The protocol version the server at addr takes for code: 1 when the server announced the code
     * (it speaks the current protocol for it), 0 when it did not or its list is unknown (base
     * behaviour, as for an HTP 2.0.2 server).
     */
    public static int getServerVersion(int code, String addr) {
        return getServerProtocol(code, addr) == null ? 0 : 1;
    }

    /**
     * Fits message to the server at addr before it is encoded: a processor registered for the
     * message's command type picks the command type the server takes. Nothing changes while the
     * server's protocol list is unknown or no processor is registered for the type.
     */
    public void versionControl(CommonMessage message, String addr) throws TLQClientException {
        List<CommonHeader.HtpProtocol> protocols = getServerProtocols(addr);
        ClientVersionProcessor processor = processorTable.get(message.getCommandType());
        // An empty list counts as unknown, so the message goes unchanged rather than falling back.
        if (processor != null && !protocols.isEmpty()) {
            processor.process(message, protocols);
        }
    }

    static String key(String addr) {
        int i = addr.indexOf("://");
        String key = i >= 0 ? addr.substring(i + 3) : addr;
        return key.startsWith("/") ? key.substring(1) : key;
    }
}
