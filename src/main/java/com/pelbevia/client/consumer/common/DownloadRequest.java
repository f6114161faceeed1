/*
 * A write-only holder for one download request: each of the six fields has a setter and none has a
 * getter, so nothing in this class reads the values back.
 */
package com.pelbevia.client.consumer.common;

/**
 * Deprecated file download input: which part of which file of which message.
 */
public class DownloadRequest {
    private String msgId;
    private String fileName;
    private String consumerId;
    /**
     * Both offsets stay 0 until set, and nothing here checks beginOffset against endOffset.
     */
    private long beginOffset;
    private long endOffset;
    private long fileId;

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    public void setBeginOffset(long beginOffset) {
        this.beginOffset = beginOffset;
    }

    public void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
