/*
 * Lists the brokers registered with a name server as a fixed-width table, optionally filtered to
 * one cluster. execute configures an admin client from the parsed options, starts it, fetches the
 * broker entries and prints a header followed by one row per raft entry of each broker. The admin
 * client is shut down in the finally block on every path, including early returns. A client
 * exception with response code 400 is printed as a failure result, and any other exception is
 * wrapped in SubCommandException.
 */
package com.pelbevia.client.tools.command.broker;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.common.BrokerRaftInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.tools.util.ServerUtil;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrokerListSubCommand implements SubCommand {

	@Override
	public String commandName() {
		return "queryBrokers";
	}

	@Override
	public String commandDesc() {
		return "query broker runtime list data,supports cluster name query.";
	}

	@Override
	public Options buildCommandlineOptions(Options options) {
		// A new Options object replaces the argument, so options the caller had already added are
		// not part of the returned set.
		options = new Options();
		Option opt = new Option("h", "help", false, "Print help");
		opt.setRequired(false);
		options.addOption(opt);

		// -n is required, and execute trims its value without a null check because the parser is
		// expected to enforce its presence.
		opt = new Option("n", "nameSrvAddr", true, "nameserver address, eg: 'tcp://127.0.0.1:9888'");
		opt.setRequired(true);
		options.addOption(opt);

		opt = new Option("l", "localeAddr", true,
				"command line local address,Only valid when using ipv6 and local address");
		opt.setRequired(false);
		options.addOption(opt);

		opt = new Option("c", "clusterName", true, "which clusterName");
		opt.setRequired(false);
		options.addOption(opt);
		return options;
	}

	@Override
	public void execute(CommandLine commandLine, Options options, RPCHook rpcHook)
			throws SubCommandException, TLQClientException {
		DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
		String nameserver = commandLine.getOptionValue('n').trim();
		// The client IP is set only when -l is given; otherwise the admin client keeps its own
		// default.
		String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
		if (localeAddr != null) {
			defaultHtpAdminExt.setClientIP(localeAddr);
		}
		defaultHtpAdminExt.setNamesrvAddr(nameserver);
		try {
			// start must run before the fetch, and shutdown in the finally block still runs if
			// start throws.
			defaultHtpAdminExt.start();
			// Without -c this passes null, and an empty result is then reported against the whole
			// name server rather than a cluster.
			String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
			List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
			// An empty result returns before the header is printed.
			if (brokers.isEmpty()) {
				if (clusterName != null) {
					System.out.printf("clusterName:[%s],no broker %n", clusterName);
					return;
				}
				System.out.printf("nameserver:[%s],no broker %n", nameserver);
				return;
			}
			// Raft role codes to display names
			Map<Integer, String> roleMap = new HashMap<Integer, String>();
			roleMap.put(1, "follower");
			roleMap.put(2, "candidates");
			roleMap.put(3, "leader");
			printBrokerTitle();
			// Each raft entry becomes its own row, so a broker with three raft entries prints
			// three rows that share the cluster name from its config info.
			for (BrokerClusterInfo broker : brokers) {
				for (BrokerRaftInfo brokerRaftInfo : broker.getBrokerRaftInfoList()) {
					printBrokerRuntimeInfo(brokerRaftInfo, broker.getBrokerConfigInfo(), roleMap);
				}
			}
		} catch (Exception e) {
			// Only a client exception with code 400 counts as handled here; other codes and other
			// exception types propagate wrapped.
			if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
				System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
				return;
			}
			throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
		} finally {
			defaultHtpAdminExt.shutdown();
		}
	}

	private void printBrokerRuntimeInfo(BrokerRaftInfo brokerRaftInfo, BrokerConfigInfo masterBroker,
			Map<Integer, String> roleMap) {
		// Column widths match printBrokerTitle so values line up under the headers. Status 0
		// prints as online and any other value as offline, and a role code missing from the map,
		// such as 4, prints as unknown.
		System.out.printf("%-20s %-16s %-16s %-13s %-10s %-10s %-8s %-10s %-20s %-20s %-20s %n",
				ServerUtil.execString(brokerRaftInfo.getBrokerName(), 20, 0),
				ServerUtil.execString(masterBroker.getClusterName(), 16, 21),
				ServerUtil.execString(brokerRaftInfo.getIp(), 16, 40), brokerRaftInfo.getPort(),
				brokerRaftInfo.getStatus() == 0 ? "online" : "offline",
				roleMap.getOrDefault(brokerRaftInfo.getRole(), "unknown"), brokerRaftInfo.getRaftId(),
				brokerRaftInfo.getRaftTerm(), DateUtil.longToStringDate(brokerRaftInfo.getRegisterTime()),
				DateUtil.longToStringDate(brokerRaftInfo.getLastActiveTime()), brokerRaftInfo.getBrokerVer());

	}

	private void printBrokerTitle() {
		System.out.printf("%-20s %-16s %-16s %-13s %-10s %-10s %-8s %-10s %-20s %-20s %-20s %n", "#Broker_name",
				"#Cluster_name", "#Listen_ip", "#Listen_port", "#Status", "#Role", "#RaftId", "#RaftTerm",
				"#RegisterTime","#LastActiveTime", "#BrokerVersion");
	}

}
