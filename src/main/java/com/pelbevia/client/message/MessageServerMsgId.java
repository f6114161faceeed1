/*
 * A CommonMessage subtype that holds a raft term, a raft entry index and an int entryMsgOffset,
 * with no logic; each field stays 0 until set.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;

public class MessageServerMsgId extends CommonMessage {
    private long raftTerm;
    private long raftEntryIndex;
    private int entryMsgOffset;
    public long getRaftTerm() {
        return raftTerm;
    }
    public void setRaftTerm(long raftTerm) {
        this.raftTerm = raftTerm;
    }
    public long getRaftEntryIndex() {
        return raftEntryIndex;
    }
    public void setRaftEntryIndex(long raftEntryIndex) {
        this.raftEntryIndex = raftEntryIndex;
    }
    public int getEntryMsgOffset() {
        return entryMsgOffset;
    }
    public void setEntryMsgOffset(int entryMsgOffset) {
        this.entryMsgOffset = entryMsgOffset;
    }



}
