package com.pelbevia.client.remoting.acl;

/**
 * A recorded authentication failure: when it happened, the status the server gave, and until when
 * it counts (failure time plus ClientConfig's authorityFaultTime).
 */
public class AclAuthItem {
    private final long failTime;
    private final long expireTime;
    private final int statusCode;

    /**
     * Times are epoch milliseconds, compared with System.currentTimeMillis in isExpired; nothing
     * checks that expireTime is after failTime.
     */
    public AclAuthItem(long failTime, long expireTime, int statusCode) {
        this.failTime = failTime;
        this.expireTime = expireTime;
        this.statusCode = statusCode;
    }

    public long getFailTime() {
        return failTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Inclusive: the item counts as expired from the very millisecond expireTime is reached.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expireTime;
    }

    @Override
    public String toString() {
        return "AclAuthItem{failTime=" + failTime + ", expireTime=" + expireTime + ", statusCode=" + statusCode + '}';
    }
}
