/*
 * Implements the serverPhyResource admin subcommand, which prints resource figures for one
 * broker's process, either once or repeatedly at a fixed interval. execute configures and starts
 * an admin client against the nameserver. It then checks that the -b address is registered with
 * status 1 and hands off to exec, which prints the header once and calls moniBrokerResource for
 * each sample. The admin client keeps the target broker address as state, set before each query,
 * and execute shuts it down in its finally block whatever the outcome.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.ProcessResource;
import com.pelbevia.client.remoting.body.ServerResource;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class ServerResourceMoniCommand implements SubCommand {
    @Override
    public String commandName() {
        return "serverPhyResource";
    }

    @Override
    public String commandDesc() {
        return "monitor the physical resource data of the server.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {

        Option opt = new Option("b", "brokerAddr", true, "update config which broker.eg: 'tcp://127.0.0.1:9817'");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("t", "time", true, "the query operation is continuous, the default interval is 2 seconds, and the manual 'ctrl+c' stops");
        opt.setRequired(false);
        options.addOption(opt);

        return options;

    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.getOptionValue('b').trim();

            String time = commandLine.hasOption('t') ? commandLine.getOptionValue('t').trim() : null;
            // The interval is parsed here only to validate it before any connection is opened, so
            // a bad -t value surfaces as an IllegalArgumentException that the catch block reports
            // as a 400 failure.
            if (time != null) {
                parseTimeInterval(time);
            }

            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(null);

            if (brokers.isEmpty()) {
                System.out.printf("nameserver:[%s],no broker %n", nameserver);
                return;
            }
            List<BrokerClusterInfo> matchedBrokers = brokers
                    .stream()
                    .filter(brokerClusterInfo -> brokerClusterInfo.getBrokerConfigInfo().getAddress().equals(brokerAddr)).collect(Collectors.toList());
            if (matchedBrokers.isEmpty()) {
                System.out.printf("serverPhyResource to %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                return;
            }
            // If several entries share the address, only the first one's status is checked; any
            // status other than 1 is reported as unavailable and nothing is queried.
            if (matchedBrokers.get(0).getBrokerConfigInfo().getBrokerStatus() != 1) {
                System.out.printf("The broker [%s],is not available offline %n", brokerAddr);
                return;
            }
            exec(defaultHtpAdminExt, brokerAddr, time);
        } catch (Exception e) {
            // Client errors with response code 400 and invalid -t values are printed as
            // AdminResult failures instead of being thrown; anything else, including a protobuf
            // parse error from exec, is wrapped in SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }

            if (e instanceof IllegalArgumentException) {
                System.out.println(AdminResult.failure(400, e.getMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            // Runs on every path, including the early returns above, so the admin client does not
            // outlive the command.
            defaultHtpAdminExt.shutdown();
        }

    }


    /**
     * Without an interval one sample is taken; with one, sampling repeats until the thread is
     * interrupted or a client or remoting error occurs, and either prints a message and returns
     * normally so execute still shuts the client down.
     */
    private void exec(DefaultHTPAdmin admin, String brokerAddr, String timeIntervalStr) throws InvalidProtocolBufferException {
        // 打印broker地址的头信息（只打印一次）
        System.out.println("Broker Address: " + brokerAddr);
        printHeader();

        try {
            while (true) {
                moniBrokerResource(admin, brokerAddr);
                // 如果没有指定时间间隔，则退出循环
                if (timeIntervalStr == null) {
                    break;
                }
                // Re-parsed on each pass after execute already validated it, so '-t 5' sleeps 5
                // seconds and an empty -t value sleeps 2.
                long timeInterval = parseTimeInterval(timeIntervalStr);
                // 暂停指定秒数
                TimeUnit.SECONDS.sleep(timeInterval);
            }
        } catch (NumberFormatException e) {
            System.out.println("'-t' only accepts integers greater than 0.");
        } catch (InterruptedException | TLQClientException | RemotingException e) {
            System.out.println("Monitoring interrupted. Exiting...");
        }

    }

    private void printHeader() {

        System.out.printf("%-10s %-10s %-15s %-15s %-13s %-10s %-10s %-10s %-20s %-20s %-25s %n", "#ProcName", "#ProId", "#StartTime", "#TimeSpent(s)", "#ProState(s)", "#CPU(%)", "#MEM(%)", "#DISK(%)", "#TX(byte)", "#RX(byte)", "#AcqTime");
    }

    private long parseTimeInterval(String timeIntervalStr) {
        // An empty value falls back to 2 seconds; "0" or "-3" fail the positive check and "abc"
        // fails parsing, and both cases end as IllegalArgumentException.
        if ("".equals(timeIntervalStr)) {
            return 2;
        }
        try {
            long timeInterval = Long.parseLong(timeIntervalStr);
            if (timeInterval <= 0) {
                throw new IllegalArgumentException("'-t' data must be greater than 0.");
            }
            return timeInterval;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid '-t' data format.", e);
        }
    }

    private void moniBrokerResource(DefaultHTPAdmin defaultHtpAdminExt,
                                    String raftBrokerAddr) throws InterruptedException, InvalidProtocolBufferException, TLQClientException, RemotingException {
        // brokerResourceMoni goes to whichever address was last set on the shared client, so the
        // address is set before every query.
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        AdminResult moni = defaultHtpAdminExt.brokerResourceMoni();
        if (!moni.isSuccess()) {
            System.out.printf("get broker [%s] physical resource fail,msg: %s%n", raftBrokerAddr, moni);
            return;
        }
        ServerResource data = (ServerResource) moni.getData();
        ProcessResource proRes = data.getProcessResource();
        // Per-interface counters are joined as name:value pairs, so interface eth0 with tx 100 and
        // lo with tx 5 give "eth0:100; lo:5".
        String tx = proRes.getNetIoStatsList().stream().map(netIoStats -> netIoStats.getInterfaceName() + ":" + netIoStats.getTx()).collect(Collectors.joining("; "));
        String rx = proRes.getNetIoStatsList().stream().map(netIoStats -> netIoStats.getInterfaceName() + ":" + netIoStats.getRx()).collect(Collectors.joining("; "));

        // Only the first disk entry supplies the disk percentage, the tx and rx strings pass
        // through ServerUtil.execString before printing, and each row ends with a blank line.
        System.out.printf("%-10s %-10s %-15s %-15s %-13s %-10s %-10s %-10s %-20s %-20s %-25s %n%n", proRes.getName(), proRes.getPid(), proRes.getStartTime(), proRes.getTimeSpent(), proRes.getStateStr(), proRes.getCpuPercent(), proRes.getMemPercent(), proRes.getDiskIoStatsList().get(0).getDishPer(), ServerUtil.execString(tx, 20, 101), ServerUtil.execString(rx, 20, 122), DateUtil.longToStringDate(data.getAcqTime()));

    }


}
