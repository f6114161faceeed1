/*
 * Implements queryBrokerConfig, which prints the configuration of one broker. It fetches the
 * broker list from the name server and checks that the -b address is registered with status 1. It
 * then points the admin client at that broker and prints the config sorted by key. Unlike its
 * sibling commands, it adds -b to the Options passed in instead of building a new set, yet reads
 * -n, -l and -p in execute, so those come from the caller's options. The admin client is started
 * in the try and shut down in finally.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * @Description: 通过指定的broker地址获取broker配置详情
 */
public class GetBrokerConfigCommand implements SubCommand {

    public GetBrokerConfigCommand() {
    }

    @Override
    public String commandName() {
        return "queryBrokerConfig";
    }

    @Override
    public String commandDesc() {
        return "query broker config by cluster name or a broker address.";
    }

    @Override
    public Options buildCommandlineOptions(final Options options) {
        Option opt = new Option("b", "brokerAddr", true, "get broker config which broker.eg: 'tcp://127.0.0.1:9817'");
        opt.setRequired(true);
        options.addOption(opt);

        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options,
                        final RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }

        // When -p is given, credentials are set with the fixed user name admin; without -p no
        // credentials are set.
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }

        // The name server address is set before start so that the broker list below is fetched
        // from it.
        defaultHtpAdminExt.setNamesrvAddr(commandLine.getOptionValue('n').trim());
        try {
            String brokerAddr = commandLine.getOptionValue('b').trim();
            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokerClusterInfos = defaultHtpAdminExt.fetchBrokerListOrByClusterName(null);
            List<BrokerClusterInfo> matchedBrokers = brokerClusterInfos.stream()
                    .filter(brokerClusterInfo -> brokerClusterInfo.getBrokerConfigInfo().getAddress().equals(brokerAddr))
                    .collect(Collectors.toList());
            if (matchedBrokers.isEmpty()) {
                System.err.printf("getBrokerConfig to %s fail." + "errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                return;
            }
            // Only the first match is checked; a status other than 1 is reported and no config is
            // fetched.
            if (matchedBrokers.get(0).getBrokerConfigInfo().getBrokerStatus() != 1) {
                System.out.printf("The broker [%s],is not available offline %n", brokerAddr);
                return;
            }
            // getBrokerConfig takes no address, so the target broker must be set on the client
            // before getAndPrint runs.
            defaultHtpAdminExt.setBrokerAddr(brokerAddr);
            getAndPrint(defaultHtpAdminExt, String.format("============Master: %s============\n", brokerAddr), brokerAddr, options);
        } catch (Exception e) {
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * Prints the prefix, then fetches the config of the broker already set on the client. A failed
     * result goes to stderr and null data prints a no-config line naming addr; in both cases the
     * method returns before listing anything.
     */
    protected void getAndPrint(final DefaultHTPAdmin defaultHtpAdminExt,
                               final String printPrefix, String addr, final Options options)
            throws InterruptedException, RemotingException,
            TLQClientException, InvalidProtocolBufferException {
        System.out.print(printPrefix);
        AdminResult result = defaultHtpAdminExt.getBrokerConfig();
        if (!result.isSuccess()) {
            System.err.println(result);
            return;
        }

        Properties data = (Properties) result.getData();
        if (data == null) {
            System.err.printf("Broker[%s] has no config property!\n", addr);
            return;
        }
        // Copying into a TreeMap sorts entries by key; the raw Map cast relies on every key and
        // value being a String.
        TreeMap<String, String> treeMap = new TreeMap<>((Map) data);
        for (Map.Entry<String, String> entry : treeMap.entrySet()) {
            // Each key is passed through ServerUtil.execString with width 50 and offset 0, padded
            // to 50 columns, then followed by '=' and the value.
            System.out.printf("%-50s=  %s\n", ServerUtil.execString(entry.getKey(), 50, 0), entry.getValue());
        }
        System.out.printf("%n");
    }


}
