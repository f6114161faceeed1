/*
 * Lists the tag filter rules held by brokers, optionally limited to given consumer groups, and
 * prints them as a table per broker. execute starts an admin client, fetches the broker list once,
 * and calls exec for each broker with status 1, or only for the -b address when it is among those
 * brokers. exec sets that address on the shared client, queries the rules, and prints a header and
 * one row per rule. Without -g, an empty name list is sent.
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
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupFilterRuleListCommand implements SubCommand {

    @Override
    public String commandName() {
        return "queryGroupFilterRules";
    }

    @Override
    public String commandDesc() {
        return "query consumer group filter rules from broker.";
    }

    @Override
    public Options buildCommandlineOptions(final Options options) {
        // -c and -b are mutually exclusive through the option group, and both may be left out to
        // query every listed broker.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "query consumer group filter rules from which cluster.");
        optionGroup.addOption(opt);
        opt = new Option("b", "brokerAddr", true, "query consumer group filter rules from which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);
        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        // Unlike the create and delete commands, -g is optional here.
        opt = new Option("g", "groupName", true, "consumer group name");
        opt.setRequired(false);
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
        String password = commandLine.hasOption('p')?commandLine.getOptionValue('p').trim():null;
        if(password!=null){
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            // A missing -g leaves groupName null, and exec turns that null into an empty list
            // instead of splitting it.
            String groupName = commandLine.hasOption('g')?commandLine.getOptionValue('g').trim():null;
            String brokerAddr = commandLine.hasOption('b')?commandLine.getOptionValue('b').trim():null;
            String clusterName = commandLine.hasOption('c')?commandLine.getOptionValue('c').trim():null;

            defaultHtpAdminExt.start();
            List<BrokerClusterInfo> brokerList = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            if(brokerList.isEmpty()){
                if(clusterName != null) System.out.printf("clusterName:[%s],no broker %n",clusterName);
                else System.out.printf("nameserver:[%s],no broker %n",nameserver);
                return;
            }
            List<String> list = new ArrayList<>();
            for(BrokerClusterInfo broker:brokerList){
                BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                String raftBrokerAddr = masterBroker.getAddress();
                // Brokers whose status is not 1 are reported and skipped, and are not collected
                // for the -b check either.
                if(masterBroker.getBrokerStatus() != 1){
                    System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                    continue;
                }
                // In -b mode addresses are only gathered here, and the one query runs after the
                // loop.
                if (brokerAddr != null){
                    list.add(raftBrokerAddr);
                    continue;
                }
                exec(defaultHtpAdminExt,groupName,raftBrokerAddr);
            }
            if (brokerAddr != null){
                if(list.contains(brokerAddr)){
                    exec(defaultHtpAdminExt,groupName,brokerAddr);
                }else{
                    System.out.printf("query consumer group filter rules from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n", brokerAddr);
                }
            }
        } catch (Exception e) {
            // Code 400 prints an AdminResult failure and returns; other exceptions end the loop
            // early and are rethrown wrapped, with shutdown still run by finally.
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
     * Sets the shared client's broker address first, because queryGroupFilterRule takes only the
     * name list and each broker needs its own query.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt,String groupName,String brokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(brokerAddr);
        List<String> groupNames = new ArrayList<>();
        // "g1,g2" becomes ["g1","g2"], with no trimming around commas; when -g is absent,
        // groupNames stays an empty mutable list.
        if(groupName!=null){
            groupNames = Arrays.asList(groupName.split(","));
        }
        AdminResult groupFilterRuleList = defaultHtpAdminExt.queryGroupFilterRule(groupNames);
        if(groupFilterRuleList.isSuccess()){
            // The unchecked cast assumes a successful result carries a list of GroupFilterRule;
            // each element becomes one printed row.
            List<GroupFilterRule> data = (List<GroupFilterRule>)groupFilterRuleList.getData();
            // The column widths 20, 80 and 20 match the row format below; the rule column is first
            // passed through ServerUtil.execString with 80 and 21 before padding.
            System.out.printf("%-20s %-80s %-20s %n",
                    "#GroupName",
                    "#FilterRule",
                    "#BrokerAddr"
            );
            data.forEach(item -> System.out.printf("%-20s %-80s %-20s %n",
                    item.getGroupName(),
                    ServerUtil.execString(item.getSubExpr(),80,21),
                    brokerAddr
            ));
        }else{
            // The failure line shows the requested names, which print as [] when -g was absent,
            // and the AdminResult text.
            System.out.printf("query consumer group filterRules list from [%s],groupName %s fail.msg:%s%n",brokerAddr,groupNames,groupFilterRuleList);
        }
    }
}
