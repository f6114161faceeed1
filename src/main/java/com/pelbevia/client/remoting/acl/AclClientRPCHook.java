package com.pelbevia.client.remoting.acl;

import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Records authentication failures per server address and account. An entry lasts for
 * ClientConfig's authorityFaultTime; a later success for the same address and account removes it.
 * The account itself travels in each request's protobuf common header (MessageEncoderUtils), so
 * nothing is added to the frame here.
 */
public class AclClientRPCHook implements RPCHook {
    private static final Logger log = LoggerFactory.getLogger(AclClientRPCHook.class);

    private final ClientConfig clientConfig;
    private final ConcurrentHashMap<AclAuthkey, AclAuthItem> aclFaultItem;

    public AclClientRPCHook(ClientConfig clientConfig, ConcurrentHashMap<AclAuthkey, AclAuthItem> aclFaultItem) {
        this.clientConfig = clientConfig;
        this.aclFaultItem = aclFaultItem;
    }

    private AclAuthkey key(String remoteAddr) {
        String addr = remoteAddr == null ? "" : remoteAddr;
        int i = addr.indexOf("://");
        if (i >= 0) {
            addr = addr.substring(i + 3);
        }
        if (addr.startsWith("/")) {
            addr = addr.substring(1);
        }
        // The account is read from the config on every call, so changing the username switches to
        // a different key.
        return new AclAuthkey(addr, clientConfig.getUsername());
    }

    /** Drops an expired failure record of this address and account. */
    @Override
    public void doBeforeRequest(String remoteAddr, RemotingCommand request) {
        AclAuthkey key = key(remoteAddr);
        AclAuthItem item = aclFaultItem.get(key);
        if (item != null && item.isExpired()) {
            // The two-argument remove deletes only if the entry is still this item, keeping a
            // newer failure another thread recorded meanwhile.
            aclFaultItem.remove(key, item);
        }
    }

    @Override
    public void doAfterResponse(String remoteAddr, RemotingCommand request, RemotingCommand response) {
        // Without a response, an existing record is neither renewed nor cleared.
        if (response == null) {
            return;
        }
        AclAuthkey key = key(remoteAddr);
        int status = response.getStatusCode();
        if (status == ResponseCode.CB_AUTH_FAILED.getStateCode()) {
            long now = System.currentTimeMillis();
            // Overwrites any earlier record, so the window restarts at the latest failure.
            // Example: fault time 30000 at now 1000 gives expireTime 31000.
            aclFaultItem.put(key, new AclAuthItem(now, now + clientConfig.getAuthorityFaultTime(), status));
            log.warn("authentication failed: {}", key);
        } else if (status == ResponseCode.SUCCESS.getStateCode()) {
            // Any other status leaves an existing record untouched.
            aclFaultItem.remove(key);
        }
    }
}
