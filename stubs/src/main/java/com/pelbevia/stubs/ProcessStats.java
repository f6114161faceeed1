// Stand-in for the name server and broker (not product code): the broker's own process statistics.
package com.pelbevia.stubs;

import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.CommonHeader;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Statistics of the running stand-in process (BROKER_RESOURCES), read from the JVM's management
 * beans and, on Linux, from /proc: process identity, state, context switches, CPU (percent of one
 * core since the previous query), memory, the file system of the working directory (the "disk" the
 * process writes its log to; the in-memory store writes nothing), and the loopback interface it
 * listens on.
 */
final class ProcessStats {
    private static long lastCpuNanos;
    private static long lastWallNanos;

    static synchronized Broker.BrokerStats collect(StubServer server) {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        com.sun.management.OperatingSystemMXBean os =
                (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        String[] stat = procStat();
        String status = read("/proc/self/status");

        long cpuNanos = os.getProcessCpuTime();
        long wallNanos = System.nanoTime();
        double cpuPercent;
        if (lastWallNanos == 0) {
            cpuPercent = runtime.getUptime() > 0 ? cpuNanos / 1e6 / runtime.getUptime() * 100 : 0;
        } else {
            cpuPercent = wallNanos > lastWallNanos ? (cpuNanos - lastCpuNanos) * 100.0 / (wallNanos - lastWallNanos) : 0;
        }
        lastCpuNanos = cpuNanos;
        lastWallNanos = wallNanos;

        CommonHeader.HtpProcStats.Builder proc = CommonHeader.HtpProcStats.newBuilder()
                .setName(StubStore.bs(stat.length > 1 ? stat[1] : "java"))
                .setTitle(StubStore.bs(read("/proc/self/cmdline").replace('\0', ' ').trim()))
                .setPid(Integer.parseInt(runtime.getName().split("@")[0]))
                .setParent((int) field(stat, 3))
                .setPgid((int) field(stat, 4))
                .setSessid((int) field(stat, 5))
                .setUid((int) statusField(status, "Uid:", 0))
                .setEuid((int) statusField(status, "Uid:", 1))
                .setGid((int) statusField(status, "Gid:", 0))
                .setEgid((int) statusField(status, "Gid:", 1))
                .setVoluntarySwitches(statusField(status, "voluntary_ctxt_switches:", 0))
                .setInvoluntarySwitches(statusField(status, "nonvoluntary_ctxt_switches:", 0))
                .setStartTime(runtime.getStartTime())
                .setTimeSpent(cpuNanos / 1000000000L)
                .setNice((int) field(stat, 18))
                .setState(state(stat.length > 2 ? stat[2] : ""))
                .setCpuPercent(Math.round(cpuPercent * 100) / 100.0)
                .setProcSize(statusField(status, "VmSize:", 0) * 1024)
                .setProcResident(statusField(status, "VmRSS:", 0) * 1024);
        proc.setContextSwitches(proc.getVoluntarySwitches() + proc.getInvoluntarySwitches());

        CommonHeader.HtpSystemStats.Builder system = CommonHeader.HtpSystemStats.newBuilder()
                .addMemory(CommonHeader.HtpMemStats.newBuilder().setTotal(os.getTotalPhysicalMemorySize()));
        String diskName = "unknown";
        long diskSize = 0;
        try {
            FileStore workDir = Files.getFileStore(Paths.get(System.getProperty("user.dir")));
            diskName = workDir.name();
            diskSize = workDir.getTotalSpace();
        } catch (IOException e) {
            // reported with size 0
        }
        system.addFileSystem(CommonHeader.HtpFileSystemStats.newBuilder().setDeviceName(StubStore.bs(diskName)).setSize(diskSize));
        for (FileStore fileStore : FileSystems.getDefault().getFileStores()) {
            try {
                if (!fileStore.name().equals(diskName)) {
                    system.addFileSystem(CommonHeader.HtpFileSystemStats.newBuilder()
                            .setDeviceName(StubStore.bs(fileStore.name())).setSize(fileStore.getTotalSpace()));
                }
            } catch (IOException e) {
                // a file system that cannot be queried is left out
            }
        }
        long writeBytes = statusField(read("/proc/self/io"), "write_bytes:", 0);

        return Broker.BrokerStats.newBuilder()
                .setCommonHeader(CommonHeader.Common.newBuilder().setVersion(1))
                .addStat(proc)
                .setSystem(system)
                .setStore(CommonHeader.HtpDiskIOStats.newBuilder().setDiskName(StubStore.bs(diskName)).setWriteBytes(0))
                .setLog(CommonHeader.HtpDiskIOStats.newBuilder().setDiskName(StubStore.bs(diskName)).setWriteBytes(writeBytes))
                .addListenNio(loopback())
                .setTime(System.currentTimeMillis())
                .build();
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** /proc/self/stat split so that [0] = pid, [1] = command name, [2] = state, [3] = ppid, ... */
    private static String[] procStat() {
        String stat = read("/proc/self/stat");
        int open = stat.indexOf('(');
        int close = stat.lastIndexOf(')');
        if (open < 0 || close < open) {
            return new String[0];
        }
        String[] rest = stat.substring(close + 1).trim().split("\\s+");
        String[] result = new String[rest.length + 2];
        result[0] = stat.substring(0, open).trim();
        result[1] = stat.substring(open + 1, close);
        System.arraycopy(rest, 0, result, 2, rest.length);
        return result;
    }

    private static long field(String[] stat, int index) {
        try {
            return Long.parseLong(stat[index]);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The n-th number after the given label in a "label: v1 v2 ..." line of a /proc file. */
    private static long statusField(String text, String label, int n) {
        for (String line : text.split("\n")) {
            if (line.startsWith(label)) {
                String[] values = line.substring(label.length()).trim().split("\\s+");
                try {
                    return Long.parseLong(values[n]);
                } catch (RuntimeException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private static CommonHeader.HtpProcState state(String code) {
        switch (code) {
            case "R":
                return CommonHeader.HtpProcState.PROC_STATE_RUNNING;
            case "S":
            case "D":
            case "I":
                return CommonHeader.HtpProcState.PROC_STATE_SLEEPING;
            case "T":
            case "t":
                return CommonHeader.HtpProcState.PROC_STATE_STOPPED;
            case "Z":
                return CommonHeader.HtpProcState.PROC_STATE_ZOMBIE;
            default:
                return CommonHeader.HtpProcState.PROC_STATE_UNKNOWN;
        }
    }

    /** Counters of the interface that holds 127.0.0.1, from /proc/net/dev. */
    private static CommonHeader.HtpNetIOStats loopback() {
        String name = "lo";
        try {
            NetworkInterface nic = NetworkInterface.getByInetAddress(InetAddress.getByName(StubServer.HOST));
            if (nic != null) {
                name = nic.getName();
            }
        } catch (IOException e) {
            // keep the usual name
        }
        CommonHeader.HtpNetIOStats.Builder stats = CommonHeader.HtpNetIOStats.newBuilder().setInterfaceName(StubStore.bs(name));
        for (String line : read("/proc/net/dev").split("\n")) {
            int colon = line.indexOf(':');
            if (colon < 0 || !line.substring(0, colon).trim().equals(name)) {
                continue;
            }
            List<String> v = Arrays.asList(line.substring(colon + 1).trim().split("\\s+"));
            if (v.size() >= 11) {
                stats.setRx(Long.parseLong(v.get(0))).setIpackets(Long.parseLong(v.get(1))).setIerrors(Long.parseLong(v.get(2)))
                        .setTx(Long.parseLong(v.get(8))).setOpackets(Long.parseLong(v.get(9))).setOerrors(Long.parseLong(v.get(10)));
            }
        }
        return stats.build();
    }

}
