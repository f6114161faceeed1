/*
 * Implements the checkLinkStatus subcommand, which tests whether one remote address, a name server
 * or a broker, can be reached. Unlike the other commands here, it never calls start on the
 * DefaultHTPAdmin. It only sets the address and calls checkLinkConnect, then prints whether the
 * address is reachable. In the finally block it shuts down the TLQClientAPIImpl that the result
 * carries as its data.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.factory.TLQClientAPIImpl;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * @Description: 检查名字服务/broker状态
 */
public class CheckLinkStatusCommand implements SubCommand {
    public CheckLinkStatusCommand() {
    }

    @Override
    public String commandName() {
        return "checkLinkStatus";
    }

    @Override
    public String commandDesc() {
        return "check nameserver or broker addr link connectivity.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // A fresh Options replaces the argument, so only -h, -a and -l apply to this command.
        options = new Options();
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);

        opt = new Option("a", "address", true,
                "remote address,the address of the management node or the worker node, eg: 'tcp://192.168.0.1:9876'");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("l", "localeAddr", true,
                "command line local address,Only valid when using ipv6 and local address");
        opt.setRequired(false);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        AdminResult result = null;
        try {
            String remoteAddr = commandLine.getOptionValue('a').trim();
            // The remote address is also set as the name server address before the check, whether
            // it belongs to a name server or a broker.
            defaultHtpAdminExt.setNamesrvAddr(remoteAddr);
            result = defaultHtpAdminExt.checkLinkConnect(remoteAddr);
            // An unreachable address is reported on stderr and a connected one on stdout; in both
            // cases the command returns normally.
            if (!result.isSuccess()) {
                System.err.printf("Check that the [%s] is not reachable%n", remoteAddr);
            } else {
                System.out.printf("Check that the [%s] is connected %n", remoteAddr);
            }
        } catch (Exception e) {
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            // result stays null when reading the address or checkLinkConnect throws, so there is
            // no client to shut down. Otherwise its data is cast to TLQClientAPIImpl and shut
            // down, whatever the success flag says.
            if (result != null) {
                TLQClientAPIImpl tlqClientApi = (TLQClientAPIImpl) result.getData();
                tlqClientApi.shutdown();
            }
        }
    }

}
