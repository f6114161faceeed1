/*
 * Holds a snapshot of a broker process: identity numbers (pid, parent, process group, session,
 * user and group ids), context-switch counts, timing, niceness, state, CPU and memory figures, and
 * lists of per-disk and per-interface statistics. Almost all of it is plain storage through
 * getters and setters. There are two derived views: getStateStr maps the numeric state through a
 * fixed table, and getMemPercent divides resident memory by total memory. Neither result is
 * stored, so each call reflects any earlier setter call.
 */
package com.pelbevia.client.remoting.body;

import java.util.List;

/**
 * Process statistics of a broker, with its disks and network interfaces.
 */
public class ProcessResource {
    /**
     * Lookup table for getStateStr, indexed by the state ordinal: 0 unknown, 1 running, 2
     * sleeping, 3 stopped, 4 zombie. A new name must go at the index that matches its ordinal.
     */
    private static final String[] STATE_NAMES = {"unknown", "running", "sleeping", "stopped", "zombie"};

    private String name;
    private String title;
    private int pid;
    private int parentId;
    private int pgid;
    private int sessionId;
    private int uid;
    private int euid;
    private int gid;
    private int egid;
    /**
     * The three switch counters are stored separately; this class does not relate contextSwitches
     * to the voluntary and involuntary counts.
     */
    private long contextSwitches;
    private long voluntarySwitches;
    private long involuntarySwitches;
    private long startTime;
    private long timeSpent;
    private int nice;
    /**
     * Raw state ordinal; values outside 0 to 4 are accepted here and read back as unknown through
     * getStateStr.
     */
    private int state;
    /**
     * cpuPercent is stored exactly as set, with no rounding, whereas getMemPercent formats its
     * result to two decimals.
     */
    private double cpuPercent;
    private long procSize;
    /**
     * procResident and totalMem feed getMemPercent, so both must be in the same unit for the
     * percentage to mean anything.
     */
    private long procResident;
    private long totalMem;
    /**
     * Both lists default to null, not empty, so callers must check them before iterating; toString
     * prints null for them.
     */
    private List<DiskIoStats> diskIoStatsList;
    private List<NetIoStats> netIoStatsList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getPgid() {
        return pgid;
    }

    public void setPgid(int pgid) {
        this.pgid = pgid;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getEuid() {
        return euid;
    }

    public void setEuid(int euid) {
        this.euid = euid;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public int getEgid() {
        return egid;
    }

    public void setEgid(int egid) {
        this.egid = egid;
    }

    public long getContextSwitches() {
        return contextSwitches;
    }

    public void setContextSwitches(long contextSwitches) {
        this.contextSwitches = contextSwitches;
    }

    public long getVoluntarySwitches() {
        return voluntarySwitches;
    }

    public void setVoluntarySwitches(long voluntarySwitches) {
        this.voluntarySwitches = voluntarySwitches;
    }

    public long getInvoluntarySwitches() {
        return involuntarySwitches;
    }

    public void setInvoluntarySwitches(long involuntarySwitches) {
        this.involuntarySwitches = involuntarySwitches;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(long timeSpent) {
        this.timeSpent = timeSpent;
    }

    public int getNice() {
        return nice;
    }

    public void setNice(int nice) {
        this.nice = nice;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public double getCpuPercent() {
        return cpuPercent;
    }

    public void setCpuPercent(double cpuPercent) {
        this.cpuPercent = cpuPercent;
    }

    public long getProcSize() {
        return procSize;
    }

    public void setProcSize(long procSize) {
        this.procSize = procSize;
    }

    public long getProcResident() {
        return procResident;
    }

    public void setProcResident(long procResident) {
        this.procResident = procResident;
    }

    public long getTotalMem() {
        return totalMem;
    }

    public void setTotalMem(long totalMem) {
        this.totalMem = totalMem;
    }

    public List<DiskIoStats> getDiskIoStatsList() {
        return diskIoStatsList;
    }

    public void setDiskIoStatsList(List<DiskIoStats> diskIoStatsList) {
        this.diskIoStatsList = diskIoStatsList;
    }

    public List<NetIoStats> getNetIoStatsList() {
        return netIoStatsList;
    }

    public void setNetIoStatsList(List<NetIoStats> netIoStatsList) {
        this.netIoStatsList = netIoStatsList;
    }

    /**
     * The state by name; state is the ordinal of the process state the broker reports.
     */
    public String getStateStr() {
        // The range check guards the array index: state 2 gives sleeping, while -1 or 7 fall back
        // to unknown instead of throwing ArrayIndexOutOfBoundsException.
        return state >= 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : "unknown";
    }

    /**
     * Resident memory as a percentage of the system memory, with two decimals; "0.00" when the total is unknown.
     */
    public String getMemPercent() {
        // Example: procResident 512 and totalMem 2048 give 512 * 100.0 / 2048 = 25.0, shown as
        // 25.00. Multiplying by 100.0 first makes the division floating point, so a small ratio is
        // not truncated to 0. A total of zero or less skips the division and yields 0.00.
        double per = totalMem <= 0 ? 0 : procResident * 100.0 / totalMem;
        // String.format without a locale uses the default format locale, so on some systems the
        // decimal separator is a comma.
        return String.format("%.2f", per);
    }

    @Override
    public String toString() {
        // Prints every stored field, including both lists, but neither the derived state name nor
        // the memory percentage.
        return "ProcessResource{" +
                "name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", pid=" + pid +
                ", parentId=" + parentId +
                ", pgid=" + pgid +
                ", sessionId=" + sessionId +
                ", uid=" + uid +
                ", euid=" + euid +
                ", gid=" + gid +
                ", egid=" + egid +
                ", contextSwitches=" + contextSwitches +
                ", voluntarySwitches=" + voluntarySwitches +
                ", involuntarySwitches=" + involuntarySwitches +
                ", startTime=" + startTime +
                ", timeSpent=" + timeSpent +
                ", nice=" + nice +
                ", state=" + state +
                ", cpuPercent=" + cpuPercent +
                ", procSize=" + procSize +
                ", procResident=" + procResident +
                ", totalMem=" + totalMem +
                ", diskIoStatsList=" + diskIoStatsList +
                ", netIoStatsList=" + netIoStatsList +
                '}';
    }
}
