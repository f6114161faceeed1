/*
 * Implements the updateBrokerConfig subcommand, which sends one key/value setting to brokers
 * registered with a nameserver. execute builds a single-entry Properties and fetches either all
 * brokers or, with -c, one cluster's brokers. It skips any broker whose status is not 1 and calls
 * exec for each one left. With -b it instead collects the available addresses and, after the loop,
 * updates only the matching one. exec points the shared admin client at a broker before each
 * update, and the client is shut down in execute's finally block.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class UpdateBrokerConfigCommand implements SubCommand {
    @Override
    public String commandName() {
        return "updateBrokerConfig";
    }

    @Override
    public String commandDesc() {
        return "update broker's config.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {

        // commons-cli allows at most one option from a group, so -b and -c cannot be combined; the
        // group is optional, and giving neither targets every broker the nameserver knows.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("b", "brokerAddr", true, "update config which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        opt = new Option("c", "clusterName", true, "update config which cluster");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("k", "key", true, "config key.format:'小节名.配置项',eg: 'system.log_level'");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("v", "value", true, "config value.");
        opt.setRequired(true);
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
            String key = commandLine.getOptionValue('k').trim();
            String value = commandLine.getOptionValue('v').trim();
            Properties properties = new Properties();
            // The setting travels as a Properties with exactly one entry, for example key
            // system.log_level and its new value.
            properties.put(key, value);

            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;

            defaultHtpAdminExt.start();

            // A null cluster name means no cluster filter, which applies both when -b is given and
            // when neither target option is.
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);

            if (brokers.isEmpty()) {
                if (clusterName != null) {
                    System.out.printf("clusterName:[%s],no broker %n", clusterName);
                    return;
                }
                System.out.printf("nameserver:[%s],no broker %n", nameserver);
                return;
            }

            List<String> list = new ArrayList<>();

            for (BrokerClusterInfo broker : brokers) {
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Offline brokers are never added to the list, so a -b address that is registered
                // but not at status 1 is later reported as not existing in the nameserver.
                if (masterBroker.getBrokerStatus() != 1) {
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                if (brokerAddr != null) {
                    list.add(raftBrokerAddr);
                    continue;
                }

                // Brokers are updated one after another; a failed result only prints a message,
                // but a thrown exception ends the loop and leaves later brokers unchanged.
                exec(defaultHtpAdminExt, properties, raftBrokerAddr);

            }
            //点对点
            if (brokerAddr != null) {
                // This is an exact string match, so the -b value must equal the registered address
                // as written.
                if (list.contains(brokerAddr)) {
                    exec(defaultHtpAdminExt, properties, brokerAddr);
                } else {
                    System.out.printf("updateBrokerConfig to %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }

            }

        } catch (Exception e) {
            // Only client errors with response code 400 are printed as failures; any other
            // exception is wrapped in SubCommandException, and the finally block still shuts the
            // client down.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }

    }

    private void exec(DefaultHTPAdmin defaultHtpAdminExt, Properties properties, String raftBrokerAddr) throws Exception {

        // updateBrokerConfig goes to whichever address was last set on the shared client, so the
        // address must be set before the call.
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        AdminResult result = defaultHtpAdminExt.updateBrokerConfig(properties);
        if (result.isSuccess()) {
            System.out.printf("update broker config success, %s%n", raftBrokerAddr);
        } else {
            System.out.printf("update broker config fail,msg:%s%n", result);
        }

    }
}
