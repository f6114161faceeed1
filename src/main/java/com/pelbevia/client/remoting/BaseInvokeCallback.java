/*
 * Wraps async response handling so that the client API's after-response RPC hooks run before the
 * subclass's onComplete, on the same thread.
 */
package com.pelbevia.client.remoting;

import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An async callback that first runs the client API's after-response RPC hooks and then onComplete.
 */
public abstract class BaseInvokeCallback implements InvokeCallback {
    private static final Logger log = LoggerFactory.getLogger(BaseInvokeCallback.class);

    private final TLQClientAPIImpl clientAPI;

    public BaseInvokeCallback(TLQClientAPIImpl clientAPI) {
        this.clientAPI = clientAPI;
    }

    @Override
    public void operationComplete(ResponseFuture responseFuture) {
        // A RemotingSendRequestException from the hooks is only logged, so onComplete still runs.
        // Any other exception from the hooks propagates and skips onComplete.
        try {
            clientAPI.execRpcHooksAfterRequest(responseFuture);
        } catch (RemotingSendRequestException e) {
            log.warn("after-response hooks failed", e);
        }
        onComplete(responseFuture);
    }

    public abstract void onComplete(ResponseFuture responseFuture);
}
