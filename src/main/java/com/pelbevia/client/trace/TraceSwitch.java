package com.pelbevia.client.trace;

import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientInstance;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.htp.client.proto.CommonHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Properties;
import java.util.function.Consumer;

/**
 * Message trace is switched on by the name server's config (msg_trace.enable, msg_trace.client_addr,
 * msg_trace.server_addr). Consumers (TLQConsumerInner.enableTrace) and the producer
 * (HTPProducerImpl.start) ask here for a dispatcher at start and register their trace hook on it.
 */
public final class TraceSwitch {
    private static final Logger log = LoggerFactory.getLogger(TraceSwitch.class);

    private TraceSwitch() {
    }

    /**
     * Returns a started trace dispatcher for the group only when the nameserver is new enough,
     * reports "msg_trace.enable" as exactly "1", and at least one trace address is non-blank. Any
     * other case or any failure gives null, so tracing never blocks startup. The caller's trace hook
     * is registered on the dispatcher before it starts. The dispatcher is typed PRODUCE for
     * consumers too (the type only names its worker thread).
     */
    public static AsyncTraceDispatcher startDispatcher(TLQClientInstance mQClientFactory, String group, long timeoutMillis,
                                                       Consumer<AsyncTraceDispatcher> registerHook) {
        // Assigned in the try below and read only once it completes without exception.
        String traceSwitch;
        String endPoint;
        String brokerPortList;
        try {
            // 返回true，表示nameserver版本太低
            if (checkNamesvrVersion(mQClientFactory, timeoutMillis)) {
                return null;
            }
            // checkNamesvrVersion already returns true in this case, so this branch is not reached
            // while that check stays first.
            if (mQClientFactory.getMQClientAPIImpl().isHTP202Nameserver(mQClientFactory.getChooseNamesrv(), timeoutMillis)) {
                log.warn(String.valueOf(ResponseCode.SERVER_VER_LOW));
                return null;
            }
            AdminResult res = mQClientFactory.getMQClientAPIImpl().queryNameserverConfig(mQClientFactory.getChooseNamesrv(), timeoutMillis);
            // A data value that is null or not a Properties throws here; the catch turns that into
            // null.
            Properties data = (Properties) res.getData();
            // A missing property gives null, which is not "1", so tracing stays off.
            traceSwitch = data.getProperty("msg_trace.enable");
            endPoint = data.getProperty("msg_trace.client_addr");
            brokerPortList = data.getProperty("msg_trace.server_addr");
        } catch (Exception e) {
            log.error("Failed to query trace configuration items", e);
            return null;
        }

        // Only the exact string "1" enables tracing. For example, "true" or " 1" do not.
        if ("1".equals(traceSwitch)) {
            log.info("Checking URL reachability for client: {}, broker: {}", endPoint, brokerPortList);
            // One blank address is enough to go on, since start skips blank addresses.
            if (UtilAll.isBlank(endPoint) && UtilAll.isBlank(brokerPortList)) {
                log.warn("Both client and broker addresses are blank");
                return null;
            }
            try {
                // timeoutMillis is narrowed to int and used for both the connect and the read
                // time-out.
                AsyncTraceDispatcher dispatcher = new AsyncTraceDispatcher(group, TraceDispatcher.Type.PRODUCE, (int) timeoutMillis);
                // If start then throws, the hook stays registered, but append refuses its records
                // because the dispatcher never started.
                registerHook.accept(dispatcher);
                dispatcher.start(endPoint, brokerPortList);
                return dispatcher;
            } catch (Exception e) {
                // Includes a malformed trace address rejected by start.
                log.error("trace dispatcher init failed ", e);
                return null;
            }
        }
        log.info("message trace not enabled!");
        return null;
    }

    /**
     * True means tracing must be skipped: either the nameserver is HTP202, or it returns no
     * protocol version for request code 17.
     */
    public static boolean checkNamesvrVersion(TLQClientInstance mQClientFactory, long timeoutMillis) throws InterruptedException, RemotingConnectException, RemotingSendRequestException, RemotingTimeoutException, TLQClientException {
        // Exceptions from these calls reach the caller; startDispatcher catches them and returns
        // null.
        if (mQClientFactory.getMQClientAPIImpl().isHTP202Nameserver(mQClientFactory.getChooseNamesrv(), timeoutMillis)) {
            log.warn(String.valueOf(ResponseCode.SERVER_VER_LOW));
            return true;
        }
        CommonHeader.HtpProtocol version = mQClientFactory.getMQClientAPIImpl().getNameSrvProtocolVersion(17, mQClientFactory.getChooseNamesrv(), timeoutMillis);
        // A null version counts the same as a nameserver that is too old.
        if (version == null) {
            log.warn(String.valueOf(ResponseCode.SERVER_VER_LOW));
            return true;
        }
        return false;
    }
}
