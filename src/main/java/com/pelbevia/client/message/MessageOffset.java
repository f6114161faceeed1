/*
 * Holds a consume-queue offset and a raft entry index, set through the two-argument constructor or
 * the setters, plus a message id that only setMsgId fills; toString prints the two offsets but not
 * the id.
 */
package com.pelbevia.client.message;

public class MessageOffset {
    private long consumequeueOffset;
    private long raftEntryIndex;
    private String msgId;
    public MessageOffset(){}
    /**
     * Leaves msgId null; setMsgId has to be called to add it.
     */
    public MessageOffset(long consumequeueOffset, long raftEntryIndex) {
        this.consumequeueOffset = consumequeueOffset;
        this.raftEntryIndex = raftEntryIndex;
    }
    public long getConsumequeueOffset() {
        return consumequeueOffset;
    }
    public void setConsumequeueOffset(long consumequeueOffset) {
        this.consumequeueOffset = consumequeueOffset;
    }
    public long getRaftEntryIndex() {
        return raftEntryIndex;
    }
    public void setRaftEntryIndex(long raftEntryIndex) {
        this.raftEntryIndex = raftEntryIndex;
    }
    public String getMsgId() {
        return msgId;
    }
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
    @Override
    public String toString() {
        return "MessageOffset{" +
                "consumequeueOffset=" + consumequeueOffset +
                ", raftEntryIndex=" + raftEntryIndex +
                '}';
    }
}
