package com.pelbevia.client.consumer.common;

import com.pelbevia.client.message.MessageOffset;
import com.pelbevia.client.remoting.common.CommonMessage;

/**
 * Pull request as encoded (command 2034): topic, domain, group and client id come from the common
 * fields. The offset's consume-queue value doubles as the pull mode (-1 continue, -2 latest, -3
 * end-continue), and timeout is the broker-side suspend time in seconds.
 */
public class PullMessageReq extends CommonMessage {
    /**
     * Unless the pull is PullOffset, its consume-queue value is the pull mode (-1, -2 or -3), not
     * a real position.
     */
    private MessageOffset offset;
    private int pullNum;
    /**
     * Seconds, not milliseconds: 10 lets the broker hold the pull for 10 s before answering empty.
     */
    private long timeout;
    /**
     * When true, the broker commits the pulled messages for the group.
     */
    private boolean autoCommit;
    private int consumeModeInt;

    public MessageOffset getOffset() {
        return offset;
    }

    public void setOffset(MessageOffset offset) {
        this.offset = offset;
    }

    public int getPullNum() {
        return pullNum;
    }

    public void setPullNum(int pullNum) {
        this.pullNum = pullNum;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public int getConsumeModeInt() {
        return consumeModeInt;
    }

    public void setConsumeModeInt(int consumeModeInt) {
        this.consumeModeInt = consumeModeInt;
    }
}
