/*
 * Maps the first command-line word to a registered sub-command, then builds and parses its options
 * and runs it. The command list is filled once by the static initializer, so lookup and help see
 * the same commands in registration order. main0 returns a status instead of exiting, which lets
 * it be called with an RPCHook. main turns that status into the JVM exit code.
 */
package com.pelbevia.client.tools.command;

import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.command.broker.BrokerListSubCommand;
import com.pelbevia.client.tools.command.client.QueryClientInstanceCommand;
import com.pelbevia.client.tools.command.consumer.tags.CreateGroupFilterRuleCommand;
import com.pelbevia.client.tools.command.consumer.tags.DeleteGroupFilterRuleCommand;
import com.pelbevia.client.tools.command.consumer.tags.GroupFilterRuleListCommand;
import com.pelbevia.client.tools.command.namesrv.LicenseCommand;
import com.pelbevia.client.tools.command.system.CheckLinkStatusCommand;
import com.pelbevia.client.tools.command.system.DeleteOfflineBrokerSubCommand;
import com.pelbevia.client.tools.command.system.GetBrokerConfigCommand;
import com.pelbevia.client.tools.command.system.ParseBrokerErrorXmlCommand;
import com.pelbevia.client.tools.command.system.QueryClusterStateCommand;
import com.pelbevia.client.tools.command.system.ServerResourceMoniCommand;
import com.pelbevia.client.tools.command.system.UpdateBrokerConfigCommand;
import com.pelbevia.client.tools.util.ServerUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Start class of the admin command line: {@code htpadmin <command> [options]}. With no or an
 * unknown command name it lists the commands. "-h" and option errors are handled by
 * ServerUtil.parseCmdLine, which exits the JVM (0 for help, 1 for an error).
 */
public class HTPAdminStartup {
    private static final Logger log = LoggerFactory.getLogger(HTPAdminStartup.class);

    public static final String APP_NAME = "htpadmin";

    /**
     * Registration order is the order printHelp lists the commands and the order findSubCommand
     * searches them. If two commands share a name, the first one registered wins.
     */
    private static final List<SubCommand> subCommandList = new ArrayList<SubCommand>();

    static {
        // Runs on class load, so the list is complete before main or main0 can read it.
        initCommand();
    }

    public static void main(String[] args) {
        // Exits only on a non-zero status; a zero status lets main return normally.
        int status = main0(args, null);
        if (status != 0) {
            System.exit(status);
        }
    }

    /**
     * Runs one command and returns the exit status: 0 when the command ran (or the list was asked
     * for with no arguments), 1 for an unknown command or a failed command.
     */
    public static int main0(String[] args, RPCHook rpcHook) {
        // A null or empty argument array prints the command list and counts as success (0). An
        // unknown name prints the same list but returns 1.
        if (args == null || args.length == 0) {
            printHelp();
            return 0;
        }
        SubCommand cmd = findSubCommand(args[0]);
        if (cmd == null) {
            System.out.printf("The command [%s] not exist.%n", args[0]);
            printHelp();
            return 1;
        }
        // Drops the command name. For example, {"cmd", "-n", "addr"} becomes {"-n", "addr"}, which
        // is the only part handed to the parser.
        String[] subargs = Arrays.copyOfRange(args, 1, args.length);
        // The shared options are built first and passed in, so the command can add to them or
        // replace them with a set of its own.
        Options options = cmd.buildCommandlineOptions(ServerUtil.buildCommandlineOptions(new Options()));
        CommandLine commandLine = ServerUtil.parseCmdLine(APP_NAME + " " + cmd.commandName(), subargs,
                options, new DefaultParser());
        // A null parse result is treated as a failure (1), and the command is never executed.
        if (commandLine == null) {
            return 1;
        }
        try {
            // Any exception from the command, checked or not, is logged with its stack trace and
            // becomes status 1, so main0 never throws for a failing command.
            cmd.execute(commandLine, options, rpcHook);
            return 0;
        } catch (Exception e) {
            log.error("{} command failed", cmd.commandName(), e);
            return 1;
        }
    }

    private static void initCommand() {
        initCommand(new BrokerListSubCommand());
        initCommand(new QueryClientInstanceCommand());
        initCommand(new CreateGroupFilterRuleCommand());
        initCommand(new DeleteGroupFilterRuleCommand());
        initCommand(new GroupFilterRuleListCommand());
        initCommand(new LicenseCommand());
        initCommand(new CheckLinkStatusCommand());
        initCommand(new DeleteOfflineBrokerSubCommand());
        initCommand(new GetBrokerConfigCommand());
        initCommand(new ParseBrokerErrorXmlCommand());
        initCommand(new QueryClusterStateCommand());
        initCommand(new ServerResourceMoniCommand());
        initCommand(new UpdateBrokerConfigCommand());
    }

    private static void initCommand(SubCommand command) {
        subCommandList.add(command);
    }

    private static SubCommand findSubCommand(final String name) {
        for (SubCommand cmd : subCommandList) {
            // Uses an exact, case-sensitive match on the first argument.
            if (cmd.commandName().equals(name)) {
                return cmd;
            }
        }
        return null;
    }

    private static void printHelp() {
        System.out.printf("The most commonly used %s commands are:%n", APP_NAME);
        for (SubCommand cmd : subCommandList) {
            // Pads each name to 25 columns so the descriptions line up in one column.
            System.out.printf("   %-25s %s%n", cmd.commandName(), cmd.commandDesc());
        }
        System.out.printf("%nSee '%s <command> -h' for more information on a specific command.%n", APP_NAME);
    }
}
