/*
 * Implements the queryLicense admin subcommand. It points a DefaultHTPAdmin at the name server
 * given with -n, and at a local client IP when -l is given, then starts it and asks for the
 * license information. Each returned property is printed, with the two time fields turned into
 * readable dates. The admin client is started inside the try and shut down in the finally block,
 * so a failure in start or in the query still reaches shutdown. Any exception is rewrapped as a
 * SubCommandException.
 */
package com.pelbevia.client.tools.command.namesrv;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import com.pelbevia.client.tools.admin.DefaultHTPAdmin;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.client.tools.command.SubCommand;
import com.pelbevia.client.tools.command.SubCommandException;
import com.pelbevia.client.utils.DateUtil;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

import java.util.Enumeration;
import java.util.Properties;

public class LicenseCommand implements SubCommand {

    public LicenseCommand() {
    }

    @Override
    public String commandName() {
        return "queryLicense";
    }

    @Override
    public String commandDesc() {
        return "query license information from nameServer.";
    }

    @Override
    public Options buildCommandlineOptions(Options options) {
        // The Options passed in is discarded and a fresh set is built, so only -h, -n and -l are
        // known to this command.
        options = new Options();
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);
        opt = new Option("n", "nameSrvAddr", true,
                "nameserver address, eg: 'tcp://127.0.0.1:9888'");
        opt.setRequired(true);
        options.addOption(opt);

        opt = new Option("l", "localeAddr", true,
                "command line local address,Only valid when using ipv6 and local address");
        opt.setRequired(false);
        options.addOption(opt);
        return options;
    }

    @Override
    public void execute(final CommandLine commandLine, final Options options,
                        final RPCHook rpcHook) throws SubCommandException, TLQClientException {
        DefaultHTPAdmin defaultHtpAdminExt = new DefaultHTPAdmin(rpcHook);
        String nameSrvAddr = commandLine.getOptionValue('n').trim();
        // -l is optional; when it is absent this command sets no client IP.
        String localeAddr = commandLine.hasOption('l') ? commandLine.getOptionValue('l').trim() : null;
        if (localeAddr != null) {
            defaultHtpAdminExt.setClientIP(localeAddr);
        }
        defaultHtpAdminExt.setNamesrvAddr(nameSrvAddr);
        try {
            defaultHtpAdminExt.start();
            AdminResult result = defaultHtpAdminExt.getLicenseInfo();
            // A failed result is printed together with the name server address, and the command
            // returns normally without raising an exception.
            if (!result.isSuccess()) {
                System.out.printf("query license information from %s fail.msg:%s%n",
                        nameSrvAddr, result);
                return;
            }
            // The data is cast to Properties, which is a Hashtable, so keys are enumerated in no
            // sorted order and the printed order can vary between runs.
            Properties properties = (Properties) result.getData();
            Enumeration<Object> keys = properties.keys();
            System.out.printf("LicenseInfo from nameSrv【%s】:%n",nameSrvAddr);
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                String value = properties.getProperty(key);
                // startTime is read as seconds and multiplied by 1000 to get milliseconds for
                // formatting, e.g. 60 becomes 60000; a non-numeric value throws
                // NumberFormatException, which the catch below wraps.
                if("startTime".equals(key))
                    value = DateUtil.longToStringDate(Long.parseLong(value)*1000);
                if("expiryTime".equals(key))
                    value = "-1".equals(value)?"永久":DateUtil.longToStringDate(Long.parseLong(value)*1000);
                // The key is left-aligned in 12 columns after a '#', followed by ': ' and the
                // value.
                System.out.printf("#%-12s: %s %n", key,value);
            }
        } catch (Exception e) {
            throw new SubCommandException(this.getClass().getSimpleName() + " command failed", e);
        } finally {
            defaultHtpAdminExt.shutdown();
        }
    }

}
