/*
 * Snapshot that pairs a broker process's resource figures with the host system stats in the
 * protocol's CommonHeader.HtpSystemStats type, stamped with acqTime. The two parts are independent
 * references, and each stays null until it is set.
 */
package com.pelbevia.client.remoting.body;

import com.pelbevia.htp.client.proto.CommonHeader;

/**
 * Resource statistics of a broker at acqTime: its process and the system it runs on.
 */
public class ServerResource {
    private ProcessResource processResource;
    private CommonHeader.HtpSystemStats systemResource;
    /**
     * Reads 0 until setAcqTime is called.
     */
    private long acqTime;

    public ProcessResource getProcessResource() {
        return processResource;
    }

    public void setProcessResource(ProcessResource processResource) {
        this.processResource = processResource;
    }

    public CommonHeader.HtpSystemStats getSystemResource() {
        return systemResource;
    }

    public void setSystemResource(CommonHeader.HtpSystemStats systemResource) {
        this.systemResource = systemResource;
    }

    public long getAcqTime() {
        return acqTime;
    }

    public void setAcqTime(long acqTime) {
        this.acqTime = acqTime;
    }

    @Override
    public String toString() {
        // Relies on the toString of both parts, and a null part prints as "null".
        return "ServerResource{" +
                "processResource=" + processResource +
                ", systemResource=" + systemResource +
                ", acqTime=" + acqTime +
                '}';
    }
}
