package com.pelbevia.client.remoting.body;

/**
 * Write volume and size of one disk of a broker.
 */
public class DiskIoStats {
    private String diskName;
    private long writeBytes;
    private long totalSize;

    public String getDiskName() {
        return diskName;
    }

    public void setDiskName(String diskName) {
        this.diskName = diskName;
    }

    public long getWriteBytes() {
        return writeBytes;
    }

    public void setWriteBytes(long writeBytes) {
        this.writeBytes = writeBytes;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * Bytes written as a percentage of the disk size, with two decimals; "0.00" when the size is unknown.
     */
    public String getDishPer() {
        // A size of zero or less counts as unknown, which also avoids dividing by zero. Example:
        // 250 bytes written of 1000 gives "25.00"; writes above the size give more than 100.
        double per = totalSize <= 0 ? 0 : writeBytes * 100.0 / totalSize;
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", per);
    }

    @Override
    public String toString() {
        return "DiskIoStats{" +
                "diskName='" + diskName + '\'' +
                ", writeBytes=" + writeBytes +
                ", totalSize=" + totalSize +
                '}';
    }
}
