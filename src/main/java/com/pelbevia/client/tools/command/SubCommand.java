package com.pelbevia.client.tools.command;

import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.remoting.RPCHook;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * One admin sub-command, picked by HTPAdminStartup through commandName().
 */
public interface SubCommand {

    /**
     * Matched exactly against the first argument. Keep it unique: on duplicates only the first
     * registered command is reachable.
     */
    String commandName();

    String commandDesc();

    /**
     * Receives the shared options (-h, -n, -l, -p) and returns the options to parse with: either
     * the same set with this command's options added, or a set of its own.
     */
    Options buildCommandlineOptions(final Options options);

    /**
     * rpcHook is null when run through main. Any exception becomes exit status 1.
     */
    void execute(final CommandLine commandLine, final Options options, RPCHook rpcHook)
            throws SubCommandException, TLQClientException;
}
