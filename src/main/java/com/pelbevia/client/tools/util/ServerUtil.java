/*
 * Supports command-line programs with Apache Commons CLI: it builds the shared options, parses
 * arguments and turns the parsed options into Properties keyed by long name. It also checks broker
 * config keys against a fixed allow-list and holds string helpers for wrapped text, positive
 * integers and joining "expr" values. buildCommandlineOptions feeds parseCmdLine, whose
 * CommandLine goes to commandLine2Properties. checkBrokerConfig reads BROKER_KEY_LIST, filled once
 * by the static block when the class loads. parseCmdLine can end the process, so callers only ever
 * get back a parsed command line.
 */
package com.pelbevia.client.tools.util;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelbevia.htp.client.proto.CommonHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ServerUtil {
    /**
     * The string must be 8 to 20 characters from letters, digits and the listed symbols. It needs
     * at least one digit, one letter and one of the symbols, so "abc12345" fails and "abc1234."
     * passes.
     */
    public static String MM_RULE = "^(?=.*\\d)(?=.*[a-zA-Z])(?=.*[\\!\\@\\#\\$\\%\\^\\&\\*\\.\\_])[a-zA-Z0-9\\~\\!\\@\\#\\$\\%\\^\\&\\*\\.\\_]{8,20}$";
    private static final Logger log = LoggerFactory.getLogger(ServerUtil.class);


    /**
     * Adds four options to the caller's Options and returns that same object, so it can be chained
     * or passed straight to parseCmdLine.
     */
    public static Options buildCommandlineOptions(final Options options) {
        Option opt = new Option("h", "help", false, "Print help");
        opt.setRequired(false);
        options.addOption(opt);

        opt =
                new Option("n", "nameSrvAddr", true,
                        "nameserver address, eg: 'tcp://127.0.0.1:9888'");
        // Parsing fails without -n, unless -h is given.
        opt.setRequired(true);
        options.addOption(opt);

        opt =
                new Option("l", "localeAddr", true,
                        "command line local address,Only valid when using ipv6 and local address");
        opt.setRequired(false);
        options.addOption(opt);

        opt =
                new Option("p", "password", true,
                        "you can only enter the password of the admin administrator for administrative operations");
        opt.setRequired(false);
        options.addOption(opt);

        return options;
    }

    /**
     * Returns only on a successful parse without -h. Asking for help exits with status 0, and any
     * other parse error prints the message and help, then exits with status 1.
     */
    public static CommandLine parseCmdLine(final String appName, String[] args, Options options,
                                           CommandLineParser parser) {
        HelpFormatter hf = new HelpFormatter();
        hf.setWidth(110);

        CommandLine commandLine = null;
        try {
            commandLine = parser.parse(options, args);
            if (commandLine.hasOption('h')) {
                hf.printHelp(appName, options, true);
                System.exit(0);
            }
        } catch (ParseException e) {
            // -h still shows the help when a required option is missing.
            boolean help = Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help");
            if (!help) {
                System.out.println("The command line argument is abnormal:" + e.getMessage());
            }
            hf.printHelp(appName, options, true);
            System.exit(help ? 0 : 1);
        }

        return commandLine;
    }

    public static void printCommandLineHelp(final String appName, final Options options) {
        HelpFormatter hf = new HelpFormatter();
        hf.setWidth(110);
        hf.printHelp(appName, options, true);
    }

    /**
     * Keys are long option names, for example -n value becomes property "nameSrvAddr". Options
     * that take no value, such as -h, return null here and are skipped.
     */
    public static Properties commandLine2Properties(final CommandLine commandLine) {
        Properties properties = new Properties();
        Option[] opts = commandLine.getOptions();

        if (opts != null) {
            for (Option opt : opts) {
                String name = opt.getLongOpt();
                String value = commandLine.getOptionValue(name);
                if (value != null) {
                    properties.setProperty(name, value);
                }
            }
        }

        return properties;
    }

    /**
     * Holds the accepted config keys in "section.attribute" form, such as "system." followed by
     * the attribute's enum name. Lookups are linear scans with contains.
     */
    private static final List<String> BROKER_KEY_LIST = new ArrayList<>();
    private static final String SYSTEM_SEC = "system.";
    private static final String BROKER_RAFT_SEC = "broker_raft.";
    private static final String NETWORK_SEC = "network.";
    private static final String REGISTER_SEC = "register.";
    private static final String SERVER_CONFIG_SEC = "server_config.";
    private static final String TOPIC_SEC = "topic.";

    static {
        // The keys are built from the enum constant names. log_level appears under the system,
        // network and register sections, so the section prefix is what tells them apart.
        BROKER_KEY_LIST.add(SYSTEM_SEC + CommonHeader.HtpAttrType.homedir.name());
        BROKER_KEY_LIST.add(SYSTEM_SEC + CommonHeader.HtpAttrType.log_file.name());
        BROKER_KEY_LIST.add(SYSTEM_SEC + CommonHeader.HtpAttrType.log_file_size.name());
        BROKER_KEY_LIST.add(SYSTEM_SEC + CommonHeader.HtpAttrType.log_file_num.name());
        BROKER_KEY_LIST.add(SYSTEM_SEC + CommonHeader.HtpAttrType.log_level.name());
        BROKER_KEY_LIST.add(SYSTEM_SEC + CommonHeader.HtpAttrType.log_level_mode.name());
        BROKER_KEY_LIST.add(SYSTEM_SEC + CommonHeader.HtpAttrType.is_daemon.name());

        BROKER_KEY_LIST.add(NETWORK_SEC + CommonHeader.HtpAttrType.listen_ip.name());
        BROKER_KEY_LIST.add(NETWORK_SEC + CommonHeader.HtpAttrType.listen_port.name());
        BROKER_KEY_LIST.add(NETWORK_SEC + CommonHeader.HtpAttrType.request_service_num.name());
        BROKER_KEY_LIST.add(NETWORK_SEC + CommonHeader.HtpAttrType.response_service_num.name());
        BROKER_KEY_LIST.add(NETWORK_SEC + CommonHeader.HtpAttrType.tcp_rcv_buf_size.name());
        BROKER_KEY_LIST.add(NETWORK_SEC + CommonHeader.HtpAttrType.tcp_send_buf_size.name());
        BROKER_KEY_LIST.add(NETWORK_SEC + CommonHeader.HtpAttrType.inactive_conn_timeout.name());
        BROKER_KEY_LIST.add(NETWORK_SEC + CommonHeader.HtpAttrType.max_cache_size.name());
        BROKER_KEY_LIST.add(NETWORK_SEC + CommonHeader.HtpAttrType.log_level.name());

        BROKER_KEY_LIST.add(REGISTER_SEC + CommonHeader.HtpAttrType.nameserver_url_list.name());
        BROKER_KEY_LIST.add(REGISTER_SEC + CommonHeader.HtpAttrType.register_listen_ip.name());
        BROKER_KEY_LIST.add(REGISTER_SEC + CommonHeader.HtpAttrType.register_listen_port.name());
        BROKER_KEY_LIST.add(REGISTER_SEC + CommonHeader.HtpAttrType.register_heartbeat_time.name());
        BROKER_KEY_LIST.add(REGISTER_SEC + CommonHeader.HtpAttrType.log_level.name());

        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.consumer_ack_timeout.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.pull_service_num.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.work_service_num.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.send_service_num.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.client_service_num.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.long_poll_timer.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.client_log_level.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.notify_consumer_time.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.poll_log_level.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.pull_log_level.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.send_log_level.name());
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + CommonHeader.HtpAttrType.work_log_level.name());

        // These two keys are written as literal strings instead of enum names.
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + "long_poll_service_num");
        BROKER_KEY_LIST.add(SERVER_CONFIG_SEC + "schedule_time_check");
    }

    /**
     * Rejects on the first key not in the allow-list, logs that key and returns false. An empty
     * Properties passes, and each key is cast to String.
     */
    public static boolean checkBrokerConfig(Properties properties) {
        Enumeration<?> keys = properties.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (!BROKER_KEY_LIST.contains(key)) {
                log.error("errorMsg: brokerConfig -K [{}] is invalid", key);
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps str every systemLineLength characters with a newline followed by preLineLength spaces,
     * then pads the last line with spaces to full width. Null becomes "--", and systemLineLength
     * is expected to be above zero. Example with "abcdefg", width 3 and indent 2: the result is
     * "abc\n  def\n  g" plus two padding spaces.
     */
    public static String execString(String str, int systemLineLength, int preLineLength) {
        str = str == null ? "--" : str;
        int len = str.length();
        int inserted = 0;
        StringBuilder sb = new StringBuilder(str);
        int i = systemLineLength;
        //插入换行符，同时前面加空格
        for (; i < len; i += systemLineLength) {
            // Each earlier break added preLineLength + 1 characters, so the insert point is
            // shifted by that much per break. In the example the second break goes at 6 + 3 = 9.
            sb.insert(i + (preLineLength + 1) * inserted, "\n");
            if (preLineLength != 0)
                sb.insert(i + (preLineLength + 1) * inserted + 1, String.format("%" + preLineLength + "s", " "));   // 入参数为0时无此操作
            inserted += 1;

        }
        // A length that is an exact multiple of the width gets no padding and no trailing newline,
        // because the loop stops before i reaches len.
        int lastLineLength = len % systemLineLength;
        //达到对其效果
        if (lastLineLength != 0) {
            for (int j = 0; j < systemLineLength - lastLineLength; ++j)
                sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * 判断是否为正整数
     *
     * @param input 输入的字符串
     * @return 正整数返回true，否则返回false
     */
    public static boolean isPositiveInteger(String input) {
        // 定义正则表达式
        String regex = "^[1-9]\\d*$";

        // 创建模式
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        // 匹配输入字符串
        if (matcher.matches()) {
            // 尝试将输入字符串转换为整数
            try {
                // The pattern accepts any number of digits, so "2147483648" matches but overflows
                // int. parseInt then throws, and the method returns false. Leading zeros such as
                // "007", and "0" itself, already fail the pattern.
                int number = Integer.parseInt(input);
                return number > 0; // 检查是否为正整数
            } catch (NumberFormatException e) {
                // 如果转换失败，返回false
                return false;
            }
        }
        return false;
    }



    /**
     * Parses value as a JSON array of objects and joins their "expr" strings with "||". For
     * example [{"expr":"a"},{"expr":"b"}] gives "a||b". Input that is not such an array is
     * returned unchanged, and an empty array gives "".
     */
    public static String buildRegex(String value){
        List<JSONObject> list;
        try {
            list = JSON.parseArray(value, JSONObject.class);
        }catch (Exception e) {
            return value;
        }
        // null, blank or "null" input parses to no list and is returned unchanged too.
        if (list == null) {
            return value;
        }
        // An object without "expr" contributes the text "null", because the joiner writes null
        // elements that way.
        String regex = list.stream()
                .map(obj -> obj.getString("expr")) // 获取所有的 "expr" 字段的值
                .collect(Collectors.joining("||"));
        // A trailing "||" comes from an empty last expr, e.g. [{"expr":"a"},{"expr":""}] gives
        // "a||" and then "a". Only one trailing separator is removed.
        if(regex.endsWith("||")) {
            regex = regex.substring(0, regex.length() - 2);
        }
        return regex;
    }
}
