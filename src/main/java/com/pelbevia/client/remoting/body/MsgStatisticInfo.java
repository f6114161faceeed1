/*
 * Reports message counts for a namespace, with one MsgTopicInfo entry per topic in a list.
 */
package com.pelbevia.client.remoting.body;

import java.util.ArrayList;
import java.util.List;

/**
 * Message counts of a namespace and of its topics; a count of -1 means not found.
 */
public class MsgStatisticInfo {
    /**
     * Both counts default to 0, not -1, so a fresh object reads as found but empty until the
     * setters run.
     */
    private long totalMsgNum;
    private long domainMsgNum;
    /**
     * The topic list starts empty rather than null; setMsgTopicInfos stores the list it is given
     * in place of that default.
     */
    private List<MsgTopicInfo> msgTopicInfos = new ArrayList<>();

    public long getTotalMsgNum() {
        return totalMsgNum;
    }

    public void setTotalMsgNum(long totalMsgNum) {
        this.totalMsgNum = totalMsgNum;
    }

    public long getDomainMsgNum() {
        return domainMsgNum;
    }

    public void setDomainMsgNum(long domainMsgNum) {
        this.domainMsgNum = domainMsgNum;
    }

    public List<MsgTopicInfo> getMsgTopicInfos() {
        return msgTopicInfos;
    }

    public void setMsgTopicInfos(List<MsgTopicInfo> msgTopicInfos) {
        this.msgTopicInfos = msgTopicInfos;
    }

    @Override
    public String toString() {
        return "MsgStatisticInfo{" +
                "totalMsgNum=" + totalMsgNum +
                ", domainMsgNum=" + domainMsgNum +
                ", msgTopicInfos=" + msgTopicInfos +
                '}';
    }
}
