/*
 * Implements queryError, which looks up an error number through XmlParser without contacting any
 * server, so the RPC hook is not used. It prints a not-found line when the lookup yields null or
 * no properties, and otherwise prints the zh_CN and en_US texts.
 */
package com.pelbevia.client.tools.command.system;

import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.utils.XmlParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.Properties;

/**
 * @Description: 解析错误号码文件
 */
public class ParseBrokerErrorXmlCommand implements SubCommand {
    @Override
    public String commandName() {
        return "queryError";
    }

    @Override
    public String commandDesc() {
        return "specify the error number to query the system error information.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // A fresh Options replaces the argument, so only -h and -e are recognised.
        options = new Options();
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("e", "errorNo", true,
                "system error number.eg: 1");
        opt.setRequired(true);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(CommandLine commandLine, Options options, RPCHook rpcHook) {
        // The error number is passed on as a trimmed string, not parsed as a number, e.g. ' 1 '
        // becomes '1'.
        String errorNo = commandLine.getOptionValue('e').trim();
        Properties properties = XmlParser.parserErrorXml(errorNo);
        if (properties == null || properties.isEmpty()) {
            System.out.printf("%n system errorNo[ %s ] not exist.%n%n", errorNo);
            return;
        }
        // A non-empty result is expected to hold both zh_CN and en_US entries; each is converted
        // with toString and trimmed before printing.
        System.out.printf("%n" +
                        "  errorNo:[ %s ] %n" +
                        " infoZhCN:[ %s ] %n" +
                        " infoEnUS:[ %s ] %n%n",
                errorNo,
                properties.get("zh_CN").toString().trim(),
                properties.get("en_US").toString().trim());
    }
}
