/*
 * Implements the deleteOfflineBroker subcommand, which asks a name server to remove broker entries
 * that are offline. The option set requires a cluster name, while broker name and raft id are
 * optional. All three values are passed as given to deleteOfflineBrokerList, with absent ones as
 * null, so any narrowing by broker or raft id happens in that call. The admin client is started in
 * the try and shut down in finally, and the outcome is printed rather than thrown.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * @Description: 删除已离线的broker实例节点
 */
public class DeleteOfflineBrokerSubCommand implements SubCommand {

    @Override
    public String commandName() {
        return "deleteOfflineBroker";
    }

    @Override
    public String commandDesc() {
        return "delete the offline broker from nameSrv.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // A fresh Options replaces the argument, so only -h, -n, -l, -c, -b and -r are recognised.
        options = new Options();
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("n", "nameSrvAddr", true,
                "nameserver address, eg: 'tcp://127.0.0.1:9888'");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("l", "localeAddr", true,
                "command line local address,Only valid when using ipv6 and local address");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("c", "clusterName", true, "the clusterName of the broker that is cleared");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("b", "brokerName", true, "the name of the broker that is cleared");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("r", "raftId", true, "the raftId of the broker that is cleared");
        opt.setRequired(false);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameSrv = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameSrv);
        try {
            defaultHtpAdminExt.start();

            // Each absent option becomes null and is sent as null, e.g. '-c c1 -r 3' sends (c1,
            // null, 3).
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            String brokerName = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String raftId = commandLine.hasOption('r') ? commandLine.getOptionValue('r').trim() : null;

            AdminResult deleted = defaultHtpAdminExt.deleteOfflineBrokerList(clusterName, brokerName, raftId);
            // Both outcomes print all three selectors, so a missing one shows as [null]; the
            // failure line also appends the result's text.
            if (!deleted.isSuccess()) {
                System.out.printf("delete the offline broker [%s],[%s],[%s] from %s fail.msg:%s %n",
                        clusterName, brokerName, raftId, nameSrv, deleted);
            } else {
                System.out.printf("delete the offline broker [%s],[%s],[%s] from %s success. %n",
                        clusterName, brokerName, raftId, nameSrv);
            }
        } catch (Exception e) {
            // Any exception, including one from start, is wrapped with the simple class name;
            // shutdown still runs in finally.
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }
}
