package com.pelbevia.client.remoting;

import com.pelbevia.client.remoting.protocol.RemotingCommand;

/**
 * Called by the remoting client around each call: before the request is written and after its
 * response (null for a one-way call or when none came) is known.
 */
public interface RPCHook {
    void doBeforeRequest(String remoteAddr, RemotingCommand request);

    /**
     * response may be null; check it before use.
     */
    void doAfterResponse(String remoteAddr, RemotingCommand request, RemotingCommand response);
}
