/*
 * Queries the producer and consumer client instances connected to brokers, along with connection
 * and account counts. execute starts an admin client against the name server, fetches broker
 * entries (optionally for one cluster) and skips every broker whose status is not 1. Without -b it
 * queries each online broker in turn; with -b it queries only the given address, and only if that
 * address is among the online brokers. exec retargets the one shared admin client at a broker
 * before each query, and printDate prints a summary line and a client table for that broker.
 */
package com.pelbevia.client.tools.command.client;

import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.remoting.body.ClientInstanceInfo;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryClientInstanceCommand implements SubCommand {

	@Override
	public String commandName() {
		return "queryClient";
	}

	@Override
	public String commandDesc() {
		return "query producer and consumer information and the number of connections.";
	}

	@SuppressWarnings("static-access")
	@Override
	public Options buildCommandlineOptions(Options options) {
		// -i takes a comma-separated list and is added to the Options passed in rather than to a
		// new set.
		Option opt = new Option("i", "clientId", true,
				"producer and consumer client IDs,multiple IDs are separated by ','");
		opt.setRequired(false);
		options.addOption(opt);
		// Grouping -c and -b means at most one of them can be given, and because the group is not
		// required neither is needed.
		OptionGroup optionGroup = new OptionGroup();
		opt = new Option("c", "clusterName", true, "query producer and consumer client to which cluster");
		optionGroup.addOption(opt);
		opt = new Option("b", "brokerAddr", true,
				"query producer and consumer client to which broker.eg: 'tcp://127.0.0.1:9817'");
		optionGroup.addOption(opt);
		optionGroup.setRequired(false);
		options.addOptionGroup(optionGroup);
		return options;
	}

	@Override
	public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) throws SubCommandException {
		DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin();
		try {
			String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
			if (localeAddr != null) {
				defaultHtpAdminExt.setClientIP(localeAddr);
			}
			// Supplying a password also sets the fixed username "admin".
			String password = commandLine.hasOption('p') ? commandLine.getOptionValue('p').trim() : null;
			if (password != null) {
				defaultHtpAdminExt.setUsername("admin");
				defaultHtpAdminExt.setPassword(password);
			}
			// If -n is absent, getOptionValue returns null and trim throws, and the catch below
			// wraps that in SubCommandException.
			String nameserver = commandLine.getOptionValue('n').trim();
			String brokerAddr = commandLine.hasOption('b') ? commandLine.getOptionValue('b').trim() : null;
			String clusterName = commandLine.hasOption('c') ? commandLine.getOptionValue('c').trim() : null;
			String clientId = commandLine.hasOption('i') ? commandLine.getOptionValue('i').trim() : null;
			defaultHtpAdminExt.setNamesrvAddr(nameserver);
			defaultHtpAdminExt.start();
			List<String> brokerList = new ArrayList<String>();
			List<BrokerClusterInfo> brokers = defaultHtpAdminExt.fetchBrokerListOrByClusterName(clusterName);
			if (brokers.isEmpty()) {
				if (clusterName != null) {
					System.out.printf("clusterName:[%s],no broker %n", clusterName);
					return;
				}
				System.out.printf("nameserver:[%s],no broker %n", nameserver);
				return;
			}
			for (BrokerClusterInfo broker : brokers) {
				BrokerConfigInfo masterBroker = broker.getBrokerConfigInfo();
				String raftBrokerAddr = masterBroker.getAddress();
				// Brokers whose status is anything other than 1 are reported and skipped in both
				// modes, so an offline broker's address never enters brokerList.
				if (masterBroker.getBrokerStatus() != 1) {
					System.out.printf("The broker [%s],is not available offline %n", raftBrokerAddr);
					continue;
				}
				// With -b only collect online broker addresses; the given one is queried afterwards
				if (brokerAddr != null) {
					brokerList.add(raftBrokerAddr);
					continue;
				}
				exec(defaultHtpAdminExt, clientId, raftBrokerAddr);
			}
			if (brokerAddr != null) {
				if (brokerList.contains(brokerAddr)) {
					exec(defaultHtpAdminExt, clientId, brokerAddr);
				} else {
					System.out.printf("queryClient from %s fail.errorMsg:-b brokerAddr not exist in nameSrv!%n",
							brokerAddr);
				}
			}
		} catch (Exception e) {
			if (e instanceof TLQClientException && ((TLQClientException) e).getResponseCode() == 400) {
				System.out.println(AdminResult.failure(400, ((TLQClientException) e).getErrorMessage()));
				return;
			}
			throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
		}finally {
			// Shutdown also runs after the early returns for an empty broker list.
			defaultHtpAdminExt.shutdown();
		}

	}

	/**
	 * setBrokerAddr overwrites the shared admin client's target, so each query must finish before
	 * the next broker is set.
	 */
	private void exec(DefaultHTPAdmin defaultHtpAdminExt, String clientId, String raftBrokerAddr) throws Exception {
		defaultHtpAdminExt.setBrokerAddr(raftBrokerAddr);
		List<String> clientIdList = new ArrayList<String>();
		// A null clientId gives an empty list. "a,b" gives ["a","b"], and parts are not trimmed,
		// so "a, b" keeps the leading space in " b".
		if (clientId != null) {
			clientIdList.addAll(Arrays.asList(clientId.split(",")));
		}
		AdminResult query = defaultHtpAdminExt.queryClientInstance(clientIdList);
		// A failed query is printed and skipped, and the caller's loop moves on to the next
		// broker.
		if (!query.isSuccess()) {
			System.out.printf("queryClient to %s fail.msg:%s%n",raftBrokerAddr,query);
			return;
		}
		// On success the result data is cast to ClientInstanceInfo.
		ClientInstanceInfo data = (ClientInstanceInfo) query.getData();
		printDate(raftBrokerAddr, data);
	}

	private void printDate(String raftBrokerAddr, ClientInstanceInfo data) {
		System.out.printf("brokerAddr:[%-22s], socketConnNum:[%s], accountNum:[%s]%n",raftBrokerAddr,data.getSocketConnNum(),data.getAccountNum());
		// The header uses the same format string as the rows so the columns align.
		System.out.printf("%-48s %-15s %-5s %-25s %-20s %-20s %-8s %-10s %-10s %n",
				"#ClientId", "#IP", "#Port", "#GourpName", "#CreateTime", "#LastActiveTime", "#Version", "#Language",
				"#ClientType");
		
		// Consumers are listed before producers. Consumer times come from preformatted strings,
		// while producer times are formatted from longs by DateUtil.
		data.getConsumerClients().forEach(client -> {
			System.out.printf("%-48s %-15s %-5s %-25s %-20s %-20s %-8s %-10s %-10s %n",
					client.getClientId(), client.getClientIp(), client.getClientPort(), client.getGroupName(),
					client.getCreateTimeStr(), client.getLastActiveTimeStr(), client.getClientVersion(),
					client.getLanguage(), "consumer");
		});
		data.getProducerClients().forEach(client -> {
			System.out.printf("%-48s %-15s %-5s %-25s %-20s %-20s %-8s %-10s %-10s %n",
					client.getClientId(), client.getClientIp(), client.getClientPort(), client.getGroupName(),
					DateUtil.longToStringDate(client.getCreateTime()), DateUtil.longToStringDate(client.getLastActiveTime())
					, client.getClientVersion(), client.getLanguage(), "producer");
		});
		// A 160-dash line closes each broker's block, separating the output of consecutive
		// brokers.
		for (int i = 0; i < 160; i++) {
		    System.out.print("-");
		}
		System.out.println();
	}
}
