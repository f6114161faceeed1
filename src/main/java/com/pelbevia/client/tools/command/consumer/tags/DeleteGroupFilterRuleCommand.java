/*
 * Deletes the filter rules of one or more consumer groups on brokers listed by the name server, as
 * a command-line subcommand. execute starts an admin client, fetches the broker list once, and
 * calls exec on each chosen broker: all brokers with status 1, or only the -b address if it is
 * among them. exec sets the address on the shared client and then sends every comma-separated
 * group name in one delete call.
 */
package com.pelbevia.client.tools.command.consumer.tags;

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
import java.util.Arrays;
import java.util.List;

/**
 * delete consumer group filter rule
 */
public class DeleteGroupFilterRuleCommand implements SubCommand {

    @Override
    public String commandName() {
        return "delGroupFilterRule";
    }

    @Override
    public String commandDesc() {
        return "delete consumer group filter rule to broker.";
    }

    @Override
    public Options buildCommandlineOptions(final Options options) {
        // At most one of -c and -b may be given; with neither, every listed broker is targeted.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "delete consumer group filter rule from which cluster.");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "delete consumer group filter rule from which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("g", "groupName", true, "consumer group name.Multiple group names are separated by commas.eg:'group1,group2'");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options,
                        RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l')?commandLine.getOptionValue('l').trim():null;
        if(localeAddr!=null)defaultHtpAdminExt.setClientIP(localeAddr);
        // A -p value logs in as the fixed user "admin"; without -p no credentials are set.
        String password = commandLine.hasOption('p')?commandLine.getOptionValue('p').trim():null;
        if(password!=null){
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            // The comma-separated names stay as one string here; splitting happens in exec, once
            // per broker.
            String groupName = commandLine.getOptionValue('g').trim();
            String brokerAddr = commandLine.hasOption('b')?commandLine.getOptionValue('b').trim():null;
            String clusterName = commandLine.hasOption('c')?commandLine.getOptionValue('c').trim():null;

            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokerList = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // No brokers means a message naming the cluster, or the name server without -c, then a
            // return that still passes through finally.
            if(brokerList.isEmpty()){
                if(clusterName != null) System.out.printf("clusterName:[%s],no broker %n",clusterName);
                else System.out.printf("nameserver:[%s],no broker %n",nameserver);
                return;
            }
            List<String> list = new ArrayList<>();
            for(BrokerClusterInfo broker:brokerList){
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Brokers with a status other than 1 are reported and left out of both the delete
                // calls and the -b address list.
                if(masterBroker.getBrokerStatus() != 1){
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // With -b the loop only records available addresses; the single delete call comes
                // after the loop.
                if (brokerAddr != null){
                    list.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt,groupName,raftBrokerAddr);
            }
            if (brokerAddr != null){
                // Only an exact string match counts, so an address written differently from the
                // name server's copy, or belonging to a broker with status other than 1, is
                // reported as not existing.
                if(list.contains(brokerAddr)){
                    exec(defaultHtpAdminExt,groupName,brokerAddr);
                }else{
                    System.out.printf("delete consumer group filter rule from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // A response code of 400 prints an AdminResult failure and returns; any other
            // exception aborts the remaining brokers wrapped in SubCommandException.
            if (e instanceof TLQClientException && ((TLQClientException)e).getResponseCode()==400){
            System.out.println(AdminResult.failure(400,((TLQClientException)e).getErrorMessage()));
            return;
        }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            // Runs on every exit from the try block, including the empty-list return and the 400
            // return.
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * Expects the target broker to be set on the shared client first, which the opening line does,
     * because delGroupFilterRule takes only names.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt,String groupName,String brokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        // split(",") does no trimming: "g1,g2" sends ["g1","g2"], but "g1, g2" sends " g2" with
        // its leading space, and trailing empty pieces are dropped by split.
        AdminResult result = defaultHtpAdminExt.delGroupFilterRule(Arrays.asList(groupName.split(",")));
        if(result.isSuccess()){
            System.out.printf("exec delete consumer group filter rule, groupName:[%s] from broker [%s] success.%n",
                    groupName,brokerAddr);
        }else{
            System.out.printf("exec delete consumer group filter rule, groupName:[%s] from broker [%s] fail.%s%n",
                    groupName,brokerAddr,result);
        }
    }
}
