/*
 * Carries the counters of one network interface: rx and tx, packets in and out, and errors in and
 * out. An instance can be built empty and filled through setters, or built at once through the
 * seven-argument constructor.
 */
package com.pelbevia.client.remoting.body;

/**
 * Network counters of one interface. Note the constructor takes tx before rx.
 */
public class NetIoStats {
    private String interfaceName;
    private long rx;
    private long tx;
    private long ipackets;
    private long opackets;
    private long ierrors;
    private long oerrors;

    /**
     * Leaves the name null and every counter at 0 until the setters run.
     */
    public NetIoStats() {
    }

    /**
     * Parameter order is name, tx, rx, then packets and errors in-then-out. tx and rx are both
     * long, so a call written in rx, tx order compiles but swaps the two: NetIoStats("eth0", 100,
     * 200, ...) gives tx 100 and rx 200.
     */
    public NetIoStats(String interfaceName, long tx, long rx, long ipackets, long opackets, long ierrors, long oerrors) {
        this.interfaceName = interfaceName;
        // Each argument goes into the field of the same name, so the swap lies only in the
        // parameter order and not in the assignments.
        this.tx = tx;
        this.rx = rx;
        this.ipackets = ipackets;
        this.opackets = opackets;
        this.ierrors = ierrors;
        this.oerrors = oerrors;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public long getRx() {
        return rx;
    }

    public void setRx(long rx) {
        this.rx = rx;
    }

    public long getTx() {
        return tx;
    }

    public void setTx(long tx) {
        this.tx = tx;
    }

    public long getIpackets() {
        return ipackets;
    }

    public void setIpackets(long ipackets) {
        this.ipackets = ipackets;
    }

    public long getOpackets() {
        return opackets;
    }

    public void setOpackets(long opackets) {
        this.opackets = opackets;
    }

    public long getIerrors() {
        return ierrors;
    }

    public void setIerrors(long ierrors) {
        this.ierrors = ierrors;
    }

    public long getOerrors() {
        return oerrors;
    }

    public void setOerrors(long oerrors) {
        this.oerrors = oerrors;
    }

    @Override
    public String toString() {
        return "NetIoStats{" +
                "interfaceName='" + interfaceName + '\'' +
                ", rx=" + rx +
                ", tx=" + tx +
                ", ipackets=" + ipackets +
                ", opackets=" + opackets +
                ", ierrors=" + ierrors +
                ", oerrors=" + oerrors +
                '}';
    }
}
