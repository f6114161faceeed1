/*
 * Implements queryClusterState, which prints, for each online broker, its namespaces, their topics
 * and a message count per topic. execute fetches brokers from the name server, filtered by -c when
 * given, and reports and skips any broker whose status is not 1. Without -b, exec runs for every
 * online broker in turn. With -b, online addresses are collected first and exec runs once, only if
 * the given address is among them. exec sets the broker address on the shared admin client, and
 * its namespace, topic and queryMsgCount statistics calls rely on that.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.MsgStatisticInfo;
import com.pelbevia.client.remoting.body.MsgTopicInfo;
import com.pelbevia.client.remoting.body.TopicInfo;
import com.pelbevia.client.remoting.body.TopicList;
import com.pelbevia.client.remoting.exception.RemotingException;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class QueryClusterStateCommand implements SubCommand {


    @Override
    public String commandName() {
        return "queryClusterState";
    }

    @Override
    public String commandDesc() {
        return "query namespace,topic,msgNum from cluster.";
    }

    @Override
    public Options buildCommandlineOptions(final Options options) {

        // -c and -b share one OptionGroup, so the parser rejects giving both; neither is required.
        OptionGroup optionGroup = new OptionGroup();
        Option opt = new Option("c", "clusterName", true, "query namespace,topic,msgNum to which cluster");
        optionGroup.addOption(opt);

        opt = new Option("b", "brokerAddr", true, "query namespace,topic,msgNum to which broker.eg: 'tcp://127.0.0.1:9817'");
        optionGroup.addOption(opt);

        optionGroup.setRequired(false);
        options.addOptionGroup(optionGroup);

        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options,
                        final RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        // -n, -l and -p are read here but not defined in this command's options, so the caller's
        // option set must provide them.
        String nameserver = commandLine.getOptionValue('n').trim();
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }

        // When -p is given, credentials are set with the fixed user name admin.
        String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
        if (password != null) {
            defaultHtpAdminExt.setUsername("admin");
            defaultHtpAdminExt.setPassword(password);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameserver);
        try {
            String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
            String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
            defaultHtpAdminExt.start();
            // clusterName is null when -c is absent.
            List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
            if (!brokers.isEmpty()) {
                List<String> brokerList = new ArrayList<>();
                for (BrokerClusterInfo broker : brokers) {
                    BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
                    String raftBrokerAddr = masterBroker.getAddress();
                    if (masterBroker.getBrokerStatus() != 1) {
                        System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
                        continue;
                    }
                    // With -b, matching waits until all online addresses are gathered. An offline
                    // -b broker therefore prints both its offline line and the not-exist line.
                    if (brokerAddr != null) {
                        brokerList.add(raftBrokerAddr);
                    } else {
                        exec(defaultHtpAdminExt, raftBrokerAddr);
                    }
                }
                if (brokerAddr != null) {
                    if (brokerList.contains(brokerAddr)) {
                        exec(defaultHtpAdminExt, brokerAddr);
                    } else {
                        System.out.printf("query namespace to %s fail." + "errorMsg:-b brokerAddr not exist in nameserver!%n", brokerAddr);
                    }
                }

            } else {
                System.out.printf("nameserver:[%s],no broker %n", nameserver);
            }
        } catch (Exception e) {
            // A TLQClientException with response code 400 is printed as a failure AdminResult and
            // the command returns normally. Every other exception is wrapped, and shutdown runs in
            // finally in both cases.
            if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
                System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
                return;
            }
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

    /**
     * If fetching namespaces fails, the error is printed and the method returns before the header
     * and the separator line.
     */
    private void exec(DefaultHTPAdmin defaultHtpAdminExt, String raftBrokerAddr) throws Exception {
        defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
        AdminResult namespaceList = defaultHtpAdminExt.fetchNamespaceFromBroker();
        if (!namespaceList.isSuccess()) {
            System.out.printf(
                    "query namespace list from %s fail.msg:%s%n", raftBrokerAddr, namespaceList);
            return;
        }
        System.out.printf("%-10s :%-32s%n", "BrokerAddr", raftBrokerAddr);
        System.out.printf("%-32s %-32s %-32s %n", "#Namespace", "#Topic", "#MsgNum");
        // The data is cast, unchecked, to a list of Properties, one per namespace, holding the
        // name under the DOMAIN_NAME attribute key.
        List<Properties> data = (List<Properties>) namespaceList.getData();
        for (Properties namespaceInfo : data) {
            String namespace = namespaceInfo.getProperty(CommonHeader.HtpAttrType.DOMAIN_NAME.name());
            AdminResult topicList = defaultHtpAdminExt.fetchTopicListFromBroker(namespace);
            if (!topicList.isSuccess()) {
                System.out.printf("query topic list from %s fail.msg:%s%n", raftBrokerAddr, topicList);
                continue;
            }
            TopicList topics = (TopicList) topicList.getData();
            // The topic table is keyed by namespace. A missing entry prints an empty-list line
            // instead of topic rows, and the loop moves on to the next namespace.
            List<TopicInfo> nameSpaceTopicTable = topics.getNamespaceTopicTable().get(namespace);
            if (nameSpaceTopicTable != null) {
                for (TopicInfo topicInfo : nameSpaceTopicTable) {
                    queryMsgCount(defaultHtpAdminExt, namespace, topicInfo.getTopicName(), raftBrokerAddr);
                }
            } else System.out.printf("query topic list from [%s] [%s] is empty%n", namespace, raftBrokerAddr);
        }
        // A line of 140 dashes closes each broker's block of output.
        for (int i = 0; i < 140; i++) {
            System.out.print("-");
        }
        System.out.println();
    }

    /**
     * Asks the broker for message statistics of one topic in a namespace and prints one row per
     * returned MsgTopicInfo. A failed result prints an error line naming brokerAddr and returns.
     */
    private void queryMsgCount(DefaultHTPAdmin defaultHtpAdminExt,
                               String nameSpace, String topic, String brokerAddr)
            throws RemotingException, TLQClientException, InvalidProtocolBufferException, InterruptedException {
        // A topic string with commas is split into several names, e.g. 'a,b' queries the list [a,
        // b]; a null topic is passed as null.
        AdminResult msg = defaultHtpAdminExt.statisticsMessage(nameSpace, topic != null ? Arrays.asList(topic.split(",")) : null);
        if (!msg.isSuccess()) {
            System.out.printf("query messages from %s fail.msg:%s%n", brokerAddr, msg);
            return;
        }
        MsgStatisticInfo data = (MsgStatisticInfo) msg.getData();
        for (MsgTopicInfo msgTopicInfo : data.getMsgTopicInfos()) {
            // A count of -1 marks a topic that has no count. The domain count then picks the
            // reason: -1 there means the namespace is absent from the broker, any other value
            // means the topic is.
            if(msgTopicInfo.getMsgNum() != -1) {
                assert nameSpace != null;
                // Names pass through ServerUtil.execString with width 32, using offset 0 for the
                // namespace and 33 for the topic, before being padded to 32 columns.
                System.out.printf("%-32s %-32s %-32s %n",
                        ServerUtil.execString(nameSpace, 32, 0),
                        ServerUtil.execString(msgTopicInfo.getTopicName(), 32, 33),
                        msgTopicInfo.getMsgNum());
            }else{
                System.out.printf("%-32s %-32s %-32s %-32s %n",nameSpace,msgTopicInfo.getTopicName(),
                        msgTopicInfo.getMsgNum(),
                        data.getDomainMsgNum()==-1L ? "namespace not exits in broker" : "topic not exits in broker");
            }
        }
    }
}
