/*
 * Creates one tag filter rule for a consumer group on brokers listed by the name server, as a
 * command-line subcommand. buildCommandlineOptions declares the options. execute starts an admin
 * client, fetches the broker list once, and hands each chosen broker to exec. Without -b, every
 * listed broker with status 1 gets the rule; with -b, only that address does, and only if it is
 * among those brokers. exec sets the target address on the shared client before each create call,
 * because the call itself takes no address.
 */
package com.pelbevia.client.tools.command.consumer.tags;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.GroupFilterRule;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * create consumer group filter rule
 */
public class CreateGroupFilterRuleCommand implements SubCommand {
    @Override
    public String commandName() {
        return "createGroupFilterRule";
    }

    @Override
    public String commandDesc() {
        return "create consumer group filter rule to broker.";
    }

    @Override
    public Options buildCommandlineOptions(final Options options) {
        // -c and -b share one commons-cli option group, so at most one may be given; the group is
        // optional, and giving neither targets every listed broker.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "create consumer group filter rule from which cluster.");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "create consumer group filter rule from which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        opt = new Option("g", "groupName", true, "consumer group name");
        opt.setRequired(true);
        options.addOption(opt);

        // The trimmed rule string is sent whole, and this class never splits it on '||'; the
        // quoting only stops the shell from reading '|' as a pipe.
        opt = new Option("f", "filterRule", true, "consumer group filter rules.Multiple tags are separated by '||' and need to be quoted or escaped.eg:\"Tag1||Tag2\" or Tag1\\|\\|Tag2");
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
        // With -p the client authenticates as the fixed user "admin"; without it no credentials
        // are set at all.
        String password = commandLine.hasOption('p')?commandLine.getOptionValue('p').trim():null;
        if(password!=null){
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String groupName = commandLine.getOptionValue('g').trim();
            String filterRule = commandLine.getOptionValue('f').trim();
            String brokerAddr = commandLine.hasOption('b')?commandLine.getOptionValue('b').trim():null;
            String clusterName = commandLine.hasOption('c')?commandLine.getOptionValue('c').trim():null;

            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokerList = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            // An empty list ends the command after naming the cluster, or the name server when -c
            // was absent; the finally block still shuts the client down.
            if(brokerList.isEmpty()){
                if(clusterName != null) System.out.printf("clusterName:[%s],no broker %n",clusterName);
                else System.out.printf("nameserver:[%s],no broker %n",nameserver);
                return;
            }
            List<String> list = new ArrayList<>();
            for(BrokerClusterInfo broker:brokerList){
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Brokers whose status is not 1 are reported and skipped in both modes, so they
                // get no rule and are never added to list.
                if(masterBroker.getBrokerStatus() != 1){
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // In -b mode the loop only collects addresses, and the one create call happens
                // after the loop.
                if (brokerAddr != null){
                    list.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt,groupName,filterRule,raftBrokerAddr);
            }
            if (brokerAddr != null){
                if(list.contains(brokerAddr)){
                    exec(defaultHtpAdminExt,groupName,filterRule,brokerAddr);
                }else{
                    System.out.printf("create consumer group filter rule from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // Response code 400 is printed as an AdminResult failure and ends normally; any other
            // exception, including one from exec mid-loop, stops the remaining brokers and is
            // rethrown wrapped.
            if (e instanceof TLQClientException && ((TLQClientException)e).getResponseCode()==400){
                System.out.println(AdminResult.failure(400,((TLQClientException)e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }
    /**
     * Wraps one GroupFilterRule in a single-element list for the broker set on the client; a
     * failed result is only printed, so the loop goes on to the next broker.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt,String groupName,String filterRule,String brokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        AdminResult result = defaultHtpAdminExt.createGroupFilterRule(Collections.singletonList(new GroupFilterRule(groupName, filterRule)));
        if(result.isSuccess()){
            System.out.printf("exec create consumer group filter rule, groupName:[%s], filterRule:[%s] from broker [%s] success.%n",
                    groupName,filterRule,brokerAddr);
        }else{
            System.out.printf("exec create consumer group filter rule, groupName:[%s], filterRule:[%s] from broker [%s] fail.%s%n",
                    groupName,filterRule,brokerAddr,result);
        }
    }
}
