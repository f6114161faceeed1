/*
 * Checks client inputs before they reach the messaging layer: names, identifiers, network
 * addresses, message and file-message contents, pull settings and delay times. Most checks throw
 * TLQClientException or IllegalArgumentException when a rule fails and return normally otherwise;
 * a few return a boolean or a normalized value instead. Length limits are often delegated to
 * checkHtpCons and character rules to regex patterns through regularExpressionMatcher. Message
 * checks build on each other: checkBatchMessage runs checkMessage on each element, and
 * checkMessage runs checkTopic, delayMsg, getAttrMessageSize and the size checks. The only mutable
 * shared state is a per-thread cached message size used by the checkBrokerSizeLimit overloads,
 * which stays in place on that thread until removeMessageSize clears it.
 */
package com.pelbevia.client.utils;

import com.pelbevia.client.common.CheckType;
import com.pelbevia.client.common.ModeType;
import com.pelbevia.client.common.UtilAll;
import com.pelbevia.client.consumer.TLQConsumerInner;
import com.pelbevia.client.consumer.common.PullType;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.FileMessage;
import com.pelbevia.client.message.Message;
import com.pelbevia.client.producer.TLQProducerInner;
import com.pelbevia.client.producer.TopicBrokerInfo;
import com.pelbevia.client.remoting.netty.ProtocolType;
import com.pelbevia.client.request.common.RequestMessage;
import com.pelbevia.client.request.inner.RequestProducer;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

public class Validators {

    private static Logger log = LoggerFactory.getLogger(Validators.class);

    /**
     * Topic names: the first character is a letter or '%', then letters, digits, '%', '.', '|',
     * '_' or '-'. Inside a character class '|' is a literal, so "a|b" is accepted.
     */
    public static final String VALID_PATTERN_TOPIC = "^[%a-zA-Z][%.|a-zA-Z0-9_-]*$";   //Topic
    /**
     * Tags: the first character is a letter or digit, then letters, digits, '.', '_' or '-'. For
     * example "1.v_2" matches and ".x" does not.
     */
    public static final String VALID_PATTERN_TAG = "^[a-zA-Z0-9][a-zA-Z0-9._-]*$";    //Tag
    /**
     * Applied to each piece of a filter rule after it is split on "||". The lookaheads reject a
     * piece that starts with '|' or ',', one that contains a lone '|' between two non-pipe
     * characters, or one that ends in '|'. The other allowed characters are letters, digits, '.',
     * '_', '-', '#', '*' and ','. So "a*,b#" passes while "a|b" and ",a" fail, and the empty
     * string passes.
     */
    public static final String VALID_PATTERN_TAG_FILTER = "^(?![|,])(?!.*[^|]\\|[^|])(?!.*\\|$)[a-zA-Z0-9._\\-#*,|]*$";    //Tag Filter
    /**
     * Group names: a letter first, then letters, digits, '.', '|', '_' or '-'.
     */
    public static final String VALID_PATTERN_GROUP = "^[a-zA-Z][.|a-zA-Z0-9_-]*$";     //Group
    /**
     * Uses the same character rule as groups and is applied by checkDomain to namespace names.
     */
    public static final String VALID_PATTERN_DOMAIN = "^[a-zA-Z][.|a-zA-Z0-9_-]*$";     //NS
    /**
     * Matches a positive decimal integer with no leading zero, e.g. "42" but not "042" or "0".
     */
    public static final String VALID_PATTERN_CLIENTID = "^[1-9]\\d*$";          //ClientId

    //持久化优先级参考数组
    public static final String[] persistence_arr = {"0", "1"};
    /**
     * checkPersistence and checkPriority accept a value only when it equals one of these exact
     * strings, so " 1" or "01" fail and null yields false.
     */
    public static final String[] priority_arr = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    /**
     * Host names: the whole string is 3 to 255 characters with at least two dot-separated labels,
     * each beginning with a letter or digit and at most 63 characters long. "a.b" passes but a
     * single label such as "localhost" does not, which is why checkDns tests that name separately.
     */
    private static final String VALID_DNSREGEX = "^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+$";
    public static final int VALID_MAXRECONSUMETIMES = 32;   //重试消息最大重发次数
    //当前线程缓存的消息大小（消息体 + 属性）
    private static final ThreadLocal<Integer> messageSizeTL = new ThreadLocal<>();


    private static final String IPV4_REGEX =
            "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";

    /**
     * Matches only the full eight-group IPv6 form, e.g. "2001:db8:0:0:0:0:0:1".
     */
    private static final String IPV6_REGEX_A = "^([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$";

    private static final String IPV6_REGEX_B = "^(?:(?:[A-Fa-f0-9]{1,4}:){7}[A-Fa-f0-9]{1,4}|(?=(?:[^:]+:){0,7}[^:]+$)((:[A-Fa-f0-9]{1,4}){1,7}|:)|:(:[A-Fa-f0-9]{1,4}){1,6}|((:[A-Fa-f0-9]{1,4}){1,5}|:):([0-9]{1,3}\\.){3}[0-9]{1,3})$";

    /**
     * Covers forms with "::" after one to seven leading groups, e.g. "fe80::1" or "2001:db8::".
     */
    private static final String IPV6_REGEX_C = "^([0-9a-fA-F]{1,4}:){1,7}:([0-9a-fA-F]{1,4}){0,1}(:[0-9a-fA-F]{1,4}){0,6}$";

    /**
     * IPv4 with wildcards: either a lone "*" or four parts where any octet may be '*', e.g.
     * "192.168.*.*".
     */
    private static final String IPV4_COMM_REGEX =
            "^(\\*|(?:\\*|(?:\\*|[01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}(?:\\*|[01]?\\d\\d?|2[0-4]\\d|25[0-5]))$";

    private static final Pattern IPV4_PATTERN = Pattern.compile(IPV4_REGEX);

    private static final Pattern IPV6_PATTERN_A = Pattern.compile(IPV6_REGEX_A);

    private static final Pattern IPV6_PATTERN_B = Pattern.compile(IPV6_REGEX_B);

    private static final Pattern IPV6_PATTERN_C = Pattern.compile(IPV6_REGEX_C);

    private static final Pattern IPV4_COMM_PATTERN = Pattern.compile(IPV4_COMM_REGEX);


    /**
     * 259,200,000 ms, the bound used by checkDeliverTime and checkDelayTimeMs.
     */
    private static final long THREE_DAYS_IN_MS = 3 * 24 * 60 * 60 * 1000;
    /**
     * 259,200 s, the upper bound used by checkDelayTime.
     */
    private static final long THREE_DAYS_IN_SEC = 3 * 24 * 60 * 60;


    /**
     * Matches the whole string against IPV4_PATTERN. A null argument makes Pattern.matcher throw
     * NullPointerException.
     */
    public static boolean isValidIPv4(String ipAddress) {
        return IPV4_PATTERN.matcher(ipAddress).matches();
    }

    /**
     * Accepts the address when any one of the three IPv6 patterns matches the whole string. The
     * patterns are tried in order and the test stops at the first match.
     */
    public static boolean isValidIPv6(String ipAddress) {
        return IPV6_PATTERN_A.matcher(ipAddress).matches() ||
                IPV6_PATTERN_B.matcher(ipAddress).matches() ||
                IPV6_PATTERN_C.matcher(ipAddress).matches();
    }


    /**
     * Whole-string wildcard IPv4 check; for example "10.*.*.*" passes.
     */
    public static boolean isValidIPv4Comm(String ipAddress) {
        return IPV4_COMM_PATTERN.matcher(ipAddress).matches();
    }


    /**
     * 验证命名空间名称
     *
     * @param domain
     * @throws TLQClientException
     */
    public static void checkDomain(String domain) throws TLQClientException {
        // A null or empty namespace goes to the else branch and is rejected. A non-empty one must
        // be at most 64 characters and then match VALID_PATTERN_DOMAIN. The length test runs
        // first, so an over-long name reports the length error even when its characters are also
        // invalid.
        if (!isEmpty(domain)) {
            Pattern PATTERN = Pattern.compile(VALID_PATTERN_DOMAIN);
            if (domain.length() > 64) {
                log.error("the specified namespace[" + domain + "] is longer than group max length " + 64);
                throw new TLQClientException("the specified namespace is longer than group max length 64", null);
            }
            //check group regex
            if (!regularExpressionMatcher(domain, PATTERN)) {
                log.error(String.format("namespace [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter", domain));
                throw new TLQClientException(String.format("namespace [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter", domain), null);
            }
        } else {
            log.error(String.format("namespace [%s] is empty", domain));
            throw new TLQClientException(String.format("namespace [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter", domain), null);
        }
    }


    /**
     * Rejects a blank group first. checkHtpCons then enforces the 64-character GROUP_LEN limit,
     * and the group regex runs last. The first rule that fails determines the exception message.
     */
    public static void checkGroup(String group) throws TLQClientException {
        if (UtilAll.isBlank(group)) {
            log.error("the specified group is null");
            throw new TLQClientException("the specified group is null", null);
        }
        // check group regex
        Pattern PATTERN = Pattern.compile(VALID_PATTERN_GROUP);
        checkHtpCons(CheckType.GROUP_LEN, group);
        if (!regularExpressionMatcher(group, PATTERN)) {
            log.error(String.format("Group name [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter", group));
            throw new TLQClientException(String.format("Group name [%s] supports only combinations of letters, digits, and special characters (underscore, dot, hyphen), and must start with a letter", group), null);
        }
    }


    /**
     * The bounds are inclusive: 100 and 300000 pass, while 99 and 300001 throw.
     */
    public static void checkWaitInterval(long waitInterval) throws TLQClientException {
        //校验区间为 100-300000
        if (waitInterval < 100 || waitInterval > 300000) {
            log.error("the waitInterval[" + waitInterval + "] is out of  [5000,300000]");
            throw new TLQClientException("the waitInterval[" + waitInterval + "] is out of  [5000,300000]", null);
        }
    }

    public static void checkPullMessageType(ConcurrentMap<String, Set<TopicBrokerInfo>> brokerInfoSet, PullType pullType) throws TLQClientException {
        if (null == brokerInfoSet || brokerInfoSet.isEmpty()) {
            return;
        }

        switch (pullType) {
            default:
        }
    }


    /**
     * 验证客户端ID
     *
     * @param clientId
     * @throws TLQClientException
     */
    public static void checkClientId(String clientId) throws TLQClientException {
        // Blank input is rejected first, so the byte-length test below only sees non-blank
        // strings.
        if (UtilAll.isBlank(clientId)) {
            log.error("the specified clientId is null");
            throw new TLQClientException("the specified clientId is null", null);
        }
        // Length is measured in bytes of the platform default charset, not in characters. Under
        // UTF-8, 22 three-byte characters make 66 bytes and are rejected even though the string
        // has only 22 characters.
        if (clientId.getBytes().length > 64 || clientId.getBytes().length < 1) {
            String errorStr = String.format("the specified clientId [%s] is longer than clientId Out of byte range [1,%d]", clientId, 64);
            log.error(errorStr);
            throw new TLQClientException(errorStr, null);
        }
    }


    /**
     * 校验生产者id
     *
     * @param producerId 生产者id
     * @throws TLQClientException
     */
    public static void checkProducerId(String producerId) throws TLQClientException {
        // Unlike checkClientId, these limits count characters, and a failure throws without
        // logging.
        if (UtilAll.isBlank(producerId)) {
            throw new TLQClientException("the specified producerId is null", null);
        }
        // A 65-character id fails and a 64-character id passes.
        if (producerId.length() > 64) {
            throw new TLQClientException("the specified producerId is longer than clientId max length 64", null);
        }
    }


    /**
     * 校验消费者ID
     *
     * @param consumerId
     * @throws TLQClientException
     */
    public static void checkConsumerId(String consumerId) throws TLQClientException {
        // Same rules as checkProducerId: the id must be non-blank and at most 64 characters.
        if (UtilAll.isBlank(consumerId)) {
            throw new TLQClientException("the specified consumerId is null", null);
        }
        if (consumerId.length() > 64) {
            throw new TLQClientException("the specified consumerId is longer than clientId max length 64", null);
        }

    }


    /**
     * 正则表达式匹配
     *
     * @param origin
     * @param pattern
     * @return
     */

    public static boolean regularExpressionMatcher(String origin, Pattern pattern) {
        // A null pattern means no constraint, so the value is accepted.
        if (pattern == null) {
            return true;
        }

        // matches() requires the whole string to fit the pattern. So "ab!" fails a letters-only
        // pattern even though its prefix "ab" would fit.
        return pattern.matcher(origin).matches();
    }


    /**
     * Clears this thread's cached message size. The checkBrokerSizeLimit overloads that take a
     * message or a collection reuse any cached value, so the cache has to be cleared before a
     * different message is validated on the same thread.
     */
    public static void removeMessageSize() {
        messageSizeTL.remove();
    }


    /**
     * Returns the size cached for this thread by checkBrokerSizeLimit, or null when nothing has
     * been cached since the last removeMessageSize.
     */
    public static Integer getMessageSize() {
        return messageSizeTL.get();
    }


    //校验消息大小
    public static void checkBrokerSizeLimit(int msgLimitSize, Collection<Message> messages) throws TLQClientException {
        // When this thread already holds a cached size, that value is checked as is, and the
        // messages are neither measured nor checked one by one.
        Integer messageSize = messageSizeTL.get();
        if (messageSize == null) {
            messageSize = 0;
            // Each message is checked alone against the limit while the sizes are summed, and then
            // the total is checked. With a limit of 100, two 60-byte messages each pass alone, but
            // their total of 120 throws.
            for (Message message : messages) {
                messageSize += checkBrokerSizeLimitNoTL(msgLimitSize, message);
            }
            // The total is cached before the total check runs, so it stays cached even when that
            // check throws.
            messageSizeTL.set(messageSize);
        }
        checkBrokerSizeLimit(msgLimitSize, messageSize);
    }


    public static void checkBrokerSizeLimit(int msgLimitSize, Message msg) throws TLQClientException {
        Integer messageSize = messageSizeTL.get();
        if (messageSize == null) {
            // The size is the body length plus the attribute size from getAttrMessageSize. For
            // example, a 1000-byte body with 200 bytes of attributes gives 1200, which is cached
            // for this thread before it is compared with the limit.
            messageSize = msg.getBody().length + getAttrMessageSize(msg);
            messageSizeTL.set(messageSize);
        }
        checkBrokerSizeLimit(msgLimitSize, messageSize);
    }


    /**
     * Measures and checks one message without reading or writing the thread-local cache. It
     * returns the size so that callers can add it to a total.
     */
    public static int checkBrokerSizeLimitNoTL(int msgLimitSize, Message msg) throws TLQClientException {
        int messageSize = msg.getBody().length + getAttrMessageSize(msg);
        checkBrokerSizeLimit(msgLimitSize, messageSize);
        return messageSize;
    }

    public static void checkBrokerSizeLimit(int msgLimitSize, int length) throws TLQClientException {
        // The limit is inclusive: a length equal to msgLimitSize passes, and one byte more throws
        // with code 11008.
        if (length > msgLimitSize) {
            log.error("The message body size plus properties size over broker msg_limit_size: " + msgLimitSize);
            throw new TLQClientException(11008, "The message body size plus properties size over broker msg_limit_size: " + msgLimitSize);
        }
    }


    //批量消息校验处理
    public static void checkBatchMessage(int messageSize, TLQProducerInner defaultMQProducer) throws TLQClientException {
        // Batches cannot be sent over UDP, so that case is rejected before the total size is
        // compared with the producer's limit through checkMaxMessageSize.
        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            log.error("Batch message sending for topics is not supported in UDP mode!");
            throw new TLQClientException(11008, "Batch message sending for topics is not supported in UDP mode!");
        }
        checkMaxMessageSize(defaultMQProducer, messageSize);
    }


    public static void checkBatchMessage(Collection<Message> messages, TLQProducerInner defaultMQProducer) throws TLQClientException {
        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            log.error("Batch message sending for topics is not supported in UDP mode!");
            throw new TLQClientException(11008, "Batch message sending for topics is not supported in UDP mode!");
        }
        // Null or empty batches are rejected only after the UDP check, so a UDP producer with an
        // empty batch gets the UDP error.
        if (null == messages || messages.isEmpty()) {
            log.error("the batch message is null!");
            throw new TLQClientException(11008, "the batch message is null");
        }
        int messageSize = 0;
        // checkMessage validates each message fully, including its own size against the producer
        // limit, while the loop adds up body plus attribute sizes. The sum is then checked against
        // the same limit: under a 1000-byte limit, three 400-byte messages each pass, but their
        // 1200-byte total fails.
        for (Message message : messages) {
            checkMessage(message, defaultMQProducer);   //校验消息
            int arrtSize = getAttrMessageSize(message); //消息属性大小
            messageSize += message.getBody().length + arrtSize; //消息属性+消息主体=所有消息总大小
        }
        checkMaxMessageSize(defaultMQProducer, messageSize);
    }

    //文件消息校验
    public static void checkFileMessage(FileMessage msg, TLQProducerInner defaultMQProducer) throws TLQClientException, IOException {

        // Checks run in a fixed order and the first failure throws. The order is: null message,
        // topic, missing file, directory, missing or non-regular file, attribute size, name and
        // path lengths, name server address, and UDP mode last.
        if (null == msg) {
            log.error("the FileMessage is null");
            throw new TLQClientException(11008, "the FileMessage is null");
        }

        //check file Message
        checkTopic(msg.getTopic());

        if (null == msg.getFile()) {
            log.error("the FileMessage file is null");
            throw new TLQClientException(11008, "the FileMessage file is null");
        }
        // A directory is rejected here, before the isFile test that would also fail for it, so
        // directories get their own message.
        if (msg.getFile().isDirectory()) {
            log.error("the file is directory");
            throw new TLQClientException(11008, "the file is directory");
        }
        // isFile is false both for a path that does not exist and for a file that is not a regular
        // file.
        if (!msg.getFile().isFile()) {
            log.error("the file does not exist");
            throw new TLQClientException(11008, "the file does not exist");
        }

        //对属性进行限制属性总大小为65535
        int arrtSize = getAttrMessageSize(msg);
        checkMaxMessageAttrSize(defaultMQProducer, arrtSize);


        //检查文件名及文件 路径/文件路径
        checkFileName(msg.getFile().getName());
        // getParent returns null for a bare file name, and checkFilePath treats null as empty and
        // lets it pass.
        checkFilePath(msg.getFile().getParent());
        // getCanonicalPath resolves the absolute path and can throw IOException, which is passed
        // up to the caller.
        checkFilePathAndName(msg.getFile().getCanonicalPath());

        //检查NS地址
        if (isEmpty(defaultMQProducer.getNamesrvAddr())) {
            throw new TLQClientException(11008, "namesrvAddr cannot be empty!");
        }
        if (defaultMQProducer.getProtocolType() == ProtocolType.UDP) {
            log.error("The FileMessage is not supported in UDP mode!");
            throw new TLQClientException(11008, "The FileMessage is not supported in UDP mode!");
        }
    }


    //检查文件名
    public static void checkFileName(String fileName) throws TLQClientException {
        //文件名最大长度255
        if (!isEmpty(fileName) && fileName.length() > 255) {
            // Reached only for a non-empty name longer than 255 characters; null or empty names
            // pass this check.
            log.error("the file name[" + fileName + "] size over max value, MAX: " + 255);
            throw new TLQClientException(11008, "the file name[" + fileName + "] size over max value, MAX: " + 255);
        }
    }

    /**
     * Null or empty paths pass; only a path longer than 512 characters throws.
     */
    public static void checkFilePath(String filePath) throws TLQClientException {
        //文件路径最大长度512
        if (!isEmpty(filePath) && filePath.length() > 512) {
            log.error("the file path[" + filePath + "] size over max value, MAX: " + 512);
            throw new TLQClientException(11008, "the file path[" + filePath + "] size over max value, MAX: " + 512);
        }
    }

    /**
     * Receives the canonical path, which includes the file name, and applies the same
     * 512-character limit that the parent path alone gets.
     */
    public static void checkFilePathAndName(String filePathAndName) throws TLQClientException {
        //文件路径+文件名最大长度512
        if (!isEmpty(filePathAndName) && filePathAndName.length() > 512) {
            log.error("the file path+name size over max value, MAX: 512");
            throw new TLQClientException(11008, "the file path+name size over max value, MAX: 512");
        }
    }

    /**
     * Returns the directory where received files are stored. That is the given path, or the
     * HTPCLIFILESDIR environment variable when path is null or empty. Whichever one is chosen must
     * be non-empty and name an existing directory, or the method throws.
     */
    public static String checkConsumerFilePath(String path) throws TLQClientException {
        //转存目录不能为空
        String dir = "";
        if (isEmpty(path)) {
            //获取环境变量中的 HTPCLIFILESDIR
            dir = System.getenv("HTPCLIFILESDIR");
        } else {
            dir = path;
        }
        // Catches the case of an empty argument when the environment variable is unset or empty.
        if (isEmpty(dir)) {
            log.error("the file path is null");
            throw new TLQClientException("the file path is null", null);
        }

        //判断转存目录是否为文件目录
        File file = new File(dir);
        // isDirectory is false for a missing path as well as for a regular file.
        if (!file.isDirectory()) {
            log.error("the file path [{}] not directory ", dir);
            throw new TLQClientException(11008, "the file path not directory");
        }
        return dir;
    }


    //校验拉取消息大小
    public static int checkPullMaxNums(TLQConsumerInner consumerInner, int maxNums) throws TLQClientException {
        //队列消息拉取数量为1
        if (consumerInner.getModeType() == ModeType.QUEUE) {
            // In queue mode the requested count is ignored, even when it is out of range, and 1 is
            // returned.
            return 1;
        }
        // Other modes accept 1 to 2000 inclusive and return the value unchanged.
        if (maxNums < 1 || maxNums > 2000) {
            log.error("the consumer pullMaxSize Out of range [1, 2000]");
            throw new TLQClientException("the consumer pullMaxSize Out of range [1, 2000]", null);
        }
        return maxNums;
    }


    //校验拉取消息大小
    public static void checkRequestPullMaxNums(int maxNums) throws TLQClientException {
        // Uses the same inclusive 1 to 2000 range as checkPullMaxNums, but with no mode override
        // and no return value.
        if (maxNums < 1 || maxNums > 2000) {
            log.error("the consumer pullMaxSize Out of range [1, 2000]");
            throw new TLQClientException("the consumer pullMaxSize Out of range [1, 2000]", null);
        }
    }


    //消费者拉取模式
    public static void checkConsumerPullMode(TLQConsumerInner consumerInner) throws TLQClientException {
        // Pulling is refused for UDP consumers; every other protocol type passes.
        if (consumerInner.getProtocolType() == ProtocolType.UDP) {
            log.error("pull message is not supported in UDP mode!");
            throw new TLQClientException(11008, "pull message is not supported in UDP mode!");
        }
    }


    public static void checkConsumerModeType(TLQConsumerInner consumerInner, PullType pullType) throws TLQClientException {
        // A null pull type is rejected in every mode.
        if (pullType == null) {
            log.error("the consumer PullType is null !");
            throw new TLQClientException(11008, "the consumer PullType is null !");
        }

        // In QUEUE mode only PullContinue is allowed; other modes accept any non-null pull type.
        if (consumerInner.getModeType() == ModeType.QUEUE && pullType != PullType.PullContinue) {
            log.error("In queue mode, consumer only supports consumption history on the server. [PullType=PullContinue]!");
            throw new TLQClientException(11008, "In queue mode, consumer only supports consumption history on the server. [PullType=PullContinue]!");
        }

    }


    //对请求消息校验
    public static void checkRequestMessage(RequestMessage msg, RequestProducer defaultMQProducer) throws TLQClientException {

        // The order decides which error is reported: null message, null body, empty body, missing
        // service names, the length of each name, and body size last.
        if (null == msg) {
            log.error("the request message is null");
            throw new TLQClientException(11008, "the request message is null");
        }
        if (null == msg.getBody()) {
            log.error("the request message body is null");
            throw new TLQClientException(11008, "the request message body is null");
        }
        if (0 == msg.getBody().length) {
            log.error("the request message body length is zero");
            throw new TLQClientException(11008, "the request message body length is zero");
        }

        //校验请求服务名
        if (CollectionUtils.isEmpty(msg.getSvcnames())) {
            log.error("The requested service name cannot be empty!");
            throw new TLQClientException(11008, "The requested service name cannot be empty!");
        }
        // Every service name gets a length check; a null or empty name inside the list passes
        // checkSvcname.
        for (String svcname : msg.getSvcnames()) {
            checkSvcname(svcname);
        }

        // 4194304 bytes is 4 MiB, and a body of exactly that size passes.
        if (msg.getBody().length > 4194304) {
            log.error(" the message body size over max value, MAX: 4194304");
            throw new TLQClientException(11008, " the message body size over max value, MAX: 4194304");
        }

    }

    //校验服务名
    public static void checkSvcname(String svcname) throws TLQClientException {
        // Null or empty names are allowed; only names longer than 256 characters throw.
        if (!isEmpty(svcname) && svcname.length() > 256) {
            log.error("the svcname is longer than svcname max length 256");
            throw new TLQClientException("the svcname is longer than svcname max length 256", null);
        }
    }

    //延时消息
    public static boolean delayMsg(Message msg) throws TLQClientException {
        // A message counts as delayed when either its deliver time or its delay level is positive.
        // The return value tells the caller which case applies, while checkMessage calls this only
        // for the validation.
        if (msg.getDeliverTime() > 0 || msg.getDelayTimeLevel() > 0) {
            //验证延时级别
            if(msg.getDelayTimeLevel()>18){
                log.error("delayLevel only support 1~18");
                throw new TLQClientException("delayLevel only support 1~18",null);
            }
            return true;
        }
        return false;
    }


    public static void checkMessage(Message msg, TLQProducerInner defaultMQProducer) throws TLQClientException {
        // Checks run in order and the first failure throws: null message, topic, body present and
        // non-empty, delay settings, attribute size, total size, and name server address last.
        if (null == msg) {
            log.error("the message is null");
            throw new TLQClientException(11008, "the message is null");
        }

        //检查消息主题
        checkTopic(msg.getTopic());

        if (null == msg.getBody()) { //消息体为空||消息体长度为空
            log.error("the message body is null");
            throw new TLQClientException(11008, "the message body is null");
        }
        if (0 == msg.getBody().length) {
            log.error("the message body length is zero");
            throw new TLQClientException(11008, "the message body length is zero");
        }

        //验证延时设置
        delayMsg(msg);

        //判断属性大小是否符合要求
        int arrtSize = getAttrMessageSize(msg);
        // The attributes alone may total at most 65535. The same attribute size is then added to
        // the body length for the producer-specific total, e.g. a 500-byte body plus 100 bytes of
        // attributes gives 600, which is compared with getMaxMessageSize or getUdpMaxMessageSize.
        checkMaxMessageAttrSize(defaultMQProducer, arrtSize);


        checkMaxMessageSize(defaultMQProducer, msg.getBody().length + arrtSize);


        //校验ip地址不能为空
        if (isEmpty(defaultMQProducer.getNamesrvAddr())) {
            log.error("NamesrvAddr cannot be empty!");
            throw new TLQClientException(11008, "NamesrvAddr cannot be empty!");
        }
    }


    //计算消息属性的长度
    public static int getAttrMessageSize(Message msg) {

        // The attribute size comes from one source only. A non-empty attr map is used first, and
        // userAttr is measured only when the map is null or empty; with neither, 0 is returned.
        int attrSize = 0;
        Map<String, Object> attr = msg.getAttr();
        // The map is serialized by MessagePropertiesUtil.propsToBytes into a fresh 65535-byte
        // (0xFFFF) buffer, and the value that call returns is taken as the size.
        if (attr != null && !attr.isEmpty()) {
            //计算消息属性大小
            attrSize = MessagePropertiesUtil.propsToBytes(attr, new byte[0xFFFF]);
        } else if (!UtilAll.isBlank(msg.getUserAttr())) {
            //字符串获取其长度
            attrSize = msg.getUserAttr().getBytes().length;
        }
        return attrSize;
    }


    public static void checkMaxMessageAttrSize(TLQProducerInner defaultMQProducer, int length) throws TLQClientException {
        // The limit is inclusive: 65535 passes and 65536 throws.
        if (length > 65535) {
            log.error(" the message attr size over max value, MAX: 65535");
            throw new TLQClientException(11008, "the message attr size over max value, MAX: 65535");
        }
    }

    /**
     * A regex topic only needs to be non-blank and at most 4096 characters long; 4097 characters
     * throws.
     */
    public static void checkTopicRegex(String regex) throws TLQClientException {

        if (UtilAll.isBlank(regex)) {
            log.error("The specified regex is blank");
            throw new TLQClientException("The specified regex is blank", null);
        }
        if (regex.length() > 4096) {
            log.error(String.format("The regexTopic is longer  than regexTopic max length %d.", 4096));
            throw new TLQClientException(String.format("The regexTopic is longer than regexTopic max length %d.", 4096), null);
        }

    }

    /**
     * Returns true for any value up to 32, including zero and negative values, and never throws.
     */
    public static boolean checkMaxReconsumeTimes(int maxReconsumeTimes) {
        return maxReconsumeTimes <= VALID_MAXRECONSUMETIMES;
    }


    public static void checkMaxMessageSize(TLQProducerInner defaultMQProducer, int length) throws TLQClientException {
        // UDP producers are limited by getUdpMaxMessageSize and every other protocol type by
        // getMaxMessageSize. In both cases a length equal to the limit passes.
        switch (defaultMQProducer.getProtocolType()) {
            case UDP:
                if (length > defaultMQProducer.getUdpMaxMessageSize()) {
                    log.error("In UDP mode the message body size plus properties size over max value, MAX: " + defaultMQProducer.getUdpMaxMessageSize());
                    throw new TLQClientException(11008, "In UDP mode the message body size plus properties size over max value, MAX: " + defaultMQProducer.getUdpMaxMessageSize());
                }
                break;
            default:
                if (length > defaultMQProducer.getMaxMessageSize()) {
                    log.error("In TCP mode the message body size plus properties size over max value, MAX: " + defaultMQProducer.getMaxMessageSize());
                    throw new TLQClientException(11008, "In TCP mode the message body size plus properties size over max value, MAX: " + defaultMQProducer.getMaxMessageSize());
                }
        }
    }

    public static String getBrokerAddr(String addr) throws TLQClientException {
        String regex = "(?i)(tcp)|(udp)";
        if (isEmpty(addr)) {
            log.error("BrokerAddr cannot be empty!");
            throw new TLQClientException("BrokerAddr cannot be empty!", null);
        }
        String[] item = addr.split("//");
        if (item == null || item.length != 2) {
            log.error("BrokerAddr format error, format is:[tcp://ip:port]!");
            throw new TLQClientException("BrokerAddr format error, format is:[tcp://ip:port]!", null);
        }
        String prefix = item[0];
        String suffix = item[1];
        if (isEmpty(prefix) || isEmpty(suffix)) {
            log.error("BrokerAddr format error, format is:[tcp://ip:port]!");
            throw new TLQClientException("BrokerAddr format error, format is:[tcp://ip:port]!", null);
        }
        // Case-insensitive search for "tcp" or "udp" anywhere in the prefix.
        if (!Pattern.compile(regex).matcher(prefix).find()) {
            log.error("BrokerAddr format error, format is:[tcp://ip:port]!");
            throw new TLQClientException("BrokerAddr format error, format is:[tcp://ip:port]!", null);
        }
        // Drops the last character, which is the colon before "//". So "UDP:" becomes "UDP" and is
        // then refused, because request-reply does not accept UDP.
        prefix = prefix.substring(0, prefix.length() - 1);
        if (prefix.equalsIgnoreCase("udp")) {
            log.error("The request reply does not support UDP!");
            throw new TLQClientException("The request reply does not support UDP!", null);
        }
        return suffix;
    }


    /**
     * 检查Topic
     *
     * @param topic
     * @throws TLQClientException
     */
    public static void checkTopic(String topic) throws TLQClientException {

        // Blank topics are rejected, then checkHtpCons limits the length to 128 characters, and
        // VALID_PATTERN_TOPIC is applied last.
        if (UtilAll.isBlank(topic)) {
            log.error("The specified Topic is blank");
            throw new TLQClientException("The specified Topic is blank", null);
        }
        //验证Topic长度
        checkHtpCons(CheckType.TOPIC_LEN, topic);
        //验证Topic是否合法
        Pattern PATTERN = Pattern.compile(VALID_PATTERN_TOPIC);
        if (!regularExpressionMatcher(topic, PATTERN)) {
            log.error(String.format("Topic name [%s] supports only combinations of letters, digits, and special characters (_, ., -), and must start with a letter", topic));
            throw new TLQClientException(String.format("Topic name [%s] supports only combinations of letters, digits, and special characters (_, ., -), and must start with a letter", topic), null);
        }
    }


    /**
     * Unlike the other name checks, this one throws the unchecked IllegalArgumentException, so
     * callers need not declare it. A tag must be non-blank, at most 128 characters and match
     * VALID_PATTERN_TAG.
     */
    public static void checkTag(String tag) {
        if (UtilAll.isBlank(tag)) {
            log.error("The specified Topic is blank");
            throw new IllegalArgumentException("tag can't be blank!");
        }
        // The length counts characters, so 128 passes and 129 throws.
        if (tag.length() > 128) {
            log.error("The tag is too long.More than 128 bytes");
            throw new IllegalArgumentException("The tag is too long.More than 128 bytes", null);
        }

        Pattern PATTERN = Pattern.compile(VALID_PATTERN_TAG);
        if (!regularExpressionMatcher(tag, PATTERN)) {
            log.error(String.format("tag [%s] supports only combinations of letters, digits, and special characters (_, ., -), and must start with a letter or number", tag));
            throw new IllegalArgumentException(String.format("tag [%s] supports only combinations of letters, digits, and special characters (_, ., -), and must start with a letter or number", tag), null);
        }
    }


    /**
     * Only null and "" count as empty; " " is non-empty here.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }


    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }


    public static boolean checkPersistence(String persistence) {
        return Arrays.asList(persistence_arr).contains(persistence);
    }


    public static boolean checkPriority(String priority) {
        return Arrays.asList(priority_arr).contains(priority);
    }

    /**
     * 验证Topic或者queue是否为正则表达式
     *
     * @param topicOrQueue
     * @return
     * @throws TLQClientException
     */

    public static boolean checkTopicIsRegex(String topicOrQueue) throws TLQClientException {
        // Blank input throws. Otherwise the value counts as a pattern when it contains '*', '#' or
        // ',' anywhere, e.g. "orders.*" or "a,b".
        if (UtilAll.isBlank(topicOrQueue)) {
            log.error("The specified topicOrQueue is blank");
            throw new TLQClientException("The specified topicOrQueue is blank", null);
        }
        return topicOrQueue.contains("*") || topicOrQueue.contains("#") || topicOrQueue.contains(",");
    }

    public static boolean checkDns(String addr) throws TLQClientException {
        if (UtilAll.isBlank(addr)) {
            log.error("The  specified addr is blank");
            throw new TLQClientException("The  specified addr is blank", null);
        }
        // "localhost" in any letter case is accepted directly, because VALID_DNSREGEX needs at
        // least two labels; every other address must match that pattern.
        return (addr.equalsIgnoreCase("localhost") || Pattern.compile(VALID_DNSREGEX).matcher(addr).matches());
    }


    /**
     * Picks a rule by comparing the enum constant's name with fixed strings. The blocks are
     * independent, and a type that matches none of the names passes without any check.
     */
    public static void checkHtpCons(CheckType checkType, String param) throws TLQClientException {
        //检查消息id 长度
        if ("MSG_ID_LEN".equals(checkType.name())) {
            if (isEmpty(param)) {
                log.error("The specified msgId is blank");
                throw new TLQClientException("The specified msgId is blank", null);
            }
            // Lengths here count characters, so a 33-character message id fails.
            if (param.length() > 32) {
                log.error("The specified msgId:[" + param + "] is too long.More than " + 32 + " bytes");
                throw new TLQClientException("The specified msgId is too long.More than 32 bytes", null);
            }
        }
        //检查命名空间长度
        if ("DOMAIN_LEN".equals(checkType.name())) {
            if (isEmpty(param)) {
                log.error("The specified namespace is blank");
                throw new TLQClientException("The specified namespace is blank", null);
            }
            if (param.length() > 64) {
                log.error("The specified namespace:[" + param + "] is too long.More than " + 64 + " bytes");
                throw new TLQClientException("The specified namespace is too long.More than 64 bytes", null);
            }
        }
        //检查组名称
        if ("GROUP_LEN".equals(checkType.name())) {
            if (isEmpty(param)) {
                log.error("The specified groupName is blank");
                throw new TLQClientException("The specified groupName is blank", null);
            }
            if (param.length() > 64) {
                log.error("The specified groupName:[" + param + "] is too long.More than " + 64 + " bytes");
                throw new TLQClientException("The specified groupName is too long.More than 64 bytes", null);
            }
        }
        //检查Topic长度
        if ("TOPIC_LEN".equals(checkType.name())) {

            if (isEmpty(param)) {
                log.error("The specified topic is blank");
                throw new TLQClientException("The specified topic is blank", null);
            }
            if (param.length() > 128) {
                log.error("The specified topic:[" + param + "] is too long.More than " + 128 + " bytes");
                throw new TLQClientException("The specified topic is too long.More than 128 bytes", null);
            }
        }
        //检查客户端ID长度
        if ("CLIENT_ID_LEN".equals(checkType.name())) {
            if (isEmpty(param)) {
                log.error("The specified clientId is blank");
                throw new TLQClientException("The specified clientId is blank", null);
            }
            if (param.length() > 64) {
                log.error("The specified clientId:[" + param + "] is too long.More than " + 64 + " bytes");
                throw new TLQClientException("The specified clientId is too long.More than 64 bytes", null);
            }
        }
        //检查集群名称长度
        if ("CLUSTER_NAME_LEN".equals(checkType.name())) {
            //检查集群名称长度
            if (!isEmpty(param)) {
                // The cluster name is optional: null or empty passes, and only names longer than
                // 48 characters fail.
                if (param.length() > 48) {
                    log.error("The specified clusterName:[" + param + "] is too long.More than " + 48 + " bytes");
                    throw new TLQClientException("The specified clusterName is too long.More than 48 bytes", null);
                }
            }
        }

        //检查服务名长度
        if ("SERVER_NAME_LEN".equals(checkType.name())) {
            //检查服务名长度
            if (isEmpty(param)) {
                log.error("The specified serverName is blank");
                throw new TLQClientException("The specified serverName is blank", null);
            }
            if (param.length() > 48) {
                log.error("The specified serverName:[" + param + "] is too long.More than " + 48 + " bytes");
                throw new TLQClientException("The specified serverName is too long.More than 48 bytes", null);
            }
        }

        // A filter rule is a set of tags joined by "||". A rule that is empty or holds only "||"
        // separators and whitespace, such as "||||", is rejected. The length allowance is 2048
        // plus 30, so 2078 characters pass and 2079 throw.
        if ("GROUP_FILTER_RULE".equals(checkType.name())) {
            //检查过滤条件长度
            if (isEmpty(param) || param.replace("||", "").trim().length() == 0) {
                log.error("The specified group filter rule is blank");
                throw new TLQClientException("The specified group filter rule or tag cannot be empty", null);
            }
            int filterLength = 2048;
            if (param.length() > filterLength + 30) {
                log.error("The specified group filter rule or tag:[" + param + "] is too long.More than " + filterLength + " bytes");
                throw new TLQClientException("The specified group filter rule or tag is too long.More than " + filterLength + " bytes", null);
            }
            //校验个数为16
            String[] tags = param.split("\\|\\|");
            // split drops trailing empty pieces, so "a||b||" yields two tags; more than 16 pieces
            // throw.
            if(tags.length>16){
                log.error("The number of specified group filter rules or tags exceeds 16");
                throw new TLQClientException("The number of specified group filter rules or tags exceeds 16",null);
            }
            //拆分成多个tag
            for (String tag : tags) {
                // Each piece must match VALID_PATTERN_TAG_FILTER. In "a|||b" the split leaves "a"
                // and "|b", and "|b" fails because a piece may not start with '|'.
                if (!Pattern.compile(VALID_PATTERN_TAG_FILTER).matcher(tag).matches()){
                    log.error(String.format("tag filter [%s] supports only combinations of letters, digits, and special characters (_, ., -), and regex characters (*  #  ,)", tag));
                    throw new TLQClientException(String.format("tag filter [%s] supports only combinations of letters, digits, and special characters (_, ., -), and regex characters (*  #  ,)", tag), null);
                }
            }
        }
    }

    public static void main(String[] args) {
    }

    //校验毫秒级别
    public static void checkDeliverTime(long timestamp) throws IllegalArgumentException {
        // The value must have 13 digits, which is how current epoch milliseconds print; a 10-digit
        // value in seconds fails here.
        if (String.valueOf(timestamp).length() != 13) {
            throw new IllegalArgumentException("Invalid timestamp:\u3010" + timestamp + "\u3011,the timestamp must be the millisecond format", null);
        }
        long currentTime = System.currentTimeMillis();
        long threeDaysLater = currentTime + THREE_DAYS_IN_MS;
        // Both ends are exclusive: the time must be strictly after now and strictly before now
        // plus 259,200,000 ms.
        if (timestamp > currentTime && timestamp < threeDaysLater) {
            return;
        }
        throw new IllegalArgumentException("Invalid timestamp:\u3010" + timestamp + "\u3011,the timestamp must be greater than the current time and less than 3 days", null);
    }

    //校验秒级别 单位ms
    public static long checkDelayTime(long sec) throws IllegalArgumentException {
        // Accepts 1 to 259,199 seconds and converts the value to milliseconds, e.g. 60 returns
        // 60000; 0 and 259,200 throw.
        if (sec > 0 && sec < THREE_DAYS_IN_SEC) {

        } else {
            throw new IllegalArgumentException("Invalid sec:\u3010" + sec + "\u3011,the sec must be > 0 and < 3 days", null);
        }
        return sec * 1000;
    }

    //校验秒和毫秒级别
    public static long checkDelayTimeMs(long timeMs) throws IllegalArgumentException {
        // Accepts 1 to 259,199,999 ms and rounds up to a whole second: 1500 returns 2000, 1000
        // stays 1000, and 1 returns 1000.
        if (timeMs > 0 && timeMs < THREE_DAYS_IN_MS) {
            return (long) Math.ceil(timeMs * 1.0 / 1000) * 1000;

        } else {
            throw new IllegalArgumentException("Invalid timeMs:\u3010" + timeMs + "\u3011,the timeMs must be > 0 and < 3 days", null);
        }
    }

    //消息筛选
    public static boolean isNotMatching(String filterRule, List<String> tagFilter) {
        // Joins the tags with "||" and compares the result with the rule as plain strings, so
        // order matters. ["a","b"] equals "a||b" and returns false, while the rule "b||a" makes it
        // return true.
        return !String.join("||", tagFilter).equals(filterRule);
    }


}
