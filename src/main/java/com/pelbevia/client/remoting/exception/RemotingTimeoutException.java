/*
 * Signals that a call ran out of time; the address forms build a message naming the channel
 * address and the timeout in milliseconds, and the three-argument form also keeps the cause.
 */
package com.pelbevia.client.remoting.exception;

/**
 * No response (or no write completion) within the timeout.
 */
public class RemotingTimeoutException extends RemotingException {
    private static final long serialVersionUID = 1L;

    public RemotingTimeoutException(String message) {
        super(message);
    }

    public RemotingTimeoutException(String addr, long timeoutMillis) {
        this(addr, timeoutMillis, null);
    }

    public RemotingTimeoutException(String addr, long timeoutMillis, Throwable cause) {
        super("wait response on the channel <" + addr + "> timeout, " + timeoutMillis + "(ms)", cause);
    }
}
