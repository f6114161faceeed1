package com.pelbevia.client.remoting.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Status codes of responses (RemotingCommand status code). 0 is success. Codes 1-99 are common to
 * both server types, 1000-1099 are name-server codes, 2000-2099 broker codes. The broker codes
 * that also exist in the protocol enum CommonHeader.StatusCode carry the same numbers.
 * Compare with getStateCode(), never with ordinal().
 */
public enum ResponseCode {
    /**
     * These numbers are wire values. Renumbering or reusing one changes what server responses map
     * to.
     */
    SUCCESS(0, null, "success"),
    FAIL(1, null, "request failed"),
    SERVER_VER_LOW(2, null, "server protocol version too low"),
    SYSTEM_ERROR(3, null, "server system error"),
    REQUEST_CODE_NOT_SUPPORTED(4, null, "request code not supported"),

    CN_INVALID_PARAMETER(1001, ResponseCodeType.NAMESVR, "invalid parameter"),
    CN_AUTH_FAILED(1002, ResponseCodeType.NAMESVR, "authentication failed"),
    CN_PERM_ADMIN_DENY(1003, ResponseCodeType.NAMESVR, "admin permission denied"),
    CN_TOPIC_NOT_EXIST(1004, ResponseCodeType.NAMESVR, "topic not exist"),
    CN_NAMESPACE_NOT_EXIST(1005, ResponseCodeType.NAMESVR, "namespace not exist"),
    CN_CLUSTER_NOT_EXIST(1006, ResponseCodeType.NAMESVR, "cluster not exist"),
    CN_BROKER_NOT_EXIST(1007, ResponseCodeType.NAMESVR, "broker not exist"),
    CN_BROKER_ONLINE(1008, ResponseCodeType.NAMESVR, "broker is online and cannot be deleted"),
    CN_LICENSE_INVALID(1009, ResponseCodeType.NAMESVR, "license invalid or unavailable"),

    CB_INVALID_PARAMETER(2001, ResponseCodeType.BROKER, "invalid parameter"),
    CB_AUTH_FAILED(2002, ResponseCodeType.BROKER, "authentication failed"),
    CB_TOPIC_NOT_EXIST(2003, ResponseCodeType.BROKER, "topic not exist"),
    CB_PERM_ADMIN_DENY(2004, ResponseCodeType.BROKER, "admin permission denied"),
    CB_RESOURCE_BUSY(2005, ResponseCodeType.BROKER, "broker resource busy"),
    CB_PRODUCER_NOT_REGISTER(2006, ResponseCodeType.BROKER, "producer not registered"),
    CB_CONSUMER_NOT_REGISTER(2007, ResponseCodeType.BROKER, "consumer not registered"),
    CB_REQUESTOR_NOT_REGISTER(2008, ResponseCodeType.BROKER, "requestor not registered"),
    CB_GROUP_FILTER_RULE_MISMATCH(2009, ResponseCodeType.BROKER, "message does not match the group filter rule"),
    CB_MESSAGE_NOT_FOUND(2010, ResponseCodeType.BROKER, "message not found"),
    CB_MSG_OFFSET_OVERFLOW(2011, ResponseCodeType.BROKER, "message offset overflow"),
    CB_MSG_REACHED_TOPIC_END(2012, ResponseCodeType.BROKER, "reached the end of the topic"),
    CB_MSG_DELETE(2013, ResponseCodeType.BROKER, "message deleted"),
    CB_MSG_WAITACK(2014, ResponseCodeType.BROKER, "messages waiting for ack"),
    CB_PUSH_MSG_RSP_NO_MSG(2015, ResponseCodeType.BROKER, "no message"),
    CB_PUSH_MSG_RSP_HAS_MSG(2016, ResponseCodeType.BROKER, "has message"),
    CB_NAMESPACE_NOT_EXIST(2017, ResponseCodeType.BROKER, "namespace not exist"),
    CB_NAMESPACE_EXIST(2018, ResponseCodeType.BROKER, "namespace already exists"),
    CB_TOPIC_EXIST(2019, ResponseCodeType.BROKER, "topic already exists"),
    CB_GROUP_NOT_EXIST(2020, ResponseCodeType.BROKER, "consumer group not exist"),
    CB_GROUP_FILTER_RULE_NOT_EXIST(2021, ResponseCodeType.BROKER, "group filter rule not exist"),
    CB_ACCOUNT_NOT_EXIST(2022, ResponseCodeType.BROKER, "account not exist"),
    CB_ACCOUNT_EXIST(2023, ResponseCodeType.BROKER, "account already exists"),
    CB_MSG_SIZE_OVER(2024, ResponseCodeType.BROKER, "message size over limit"),
    CB_CONFIG_KEY_INVALID(2025, ResponseCodeType.BROKER, "config key invalid");

    /**
     * The constructor must not touch this map. Enum constants are built before static fields are
     * set, so the map is still null at that point.
     */
    private static final Map<Integer, ResponseCode> BY_CODE = new HashMap<>();

    static {
        for (ResponseCode code : values()) {
            // If two constants shared a number, the later one would replace the earlier one here.
            // Every stateCode must stay unique.
            BY_CODE.put(code.stateCode, code);
        }
    }

    private final int stateCode;
    /**
     * Server type the code belongs to; null for the codes common to both.
     */
    private final ResponseCodeType type;
    private final String remark;

    /**
     * Type and remark are fixed per constant and only read by getStateCodeForRemark.
     */
    ResponseCode(int stateCode, ResponseCodeType type, String remark) {
        this.stateCode = stateCode;
        this.type = type;
        this.remark = remark;
    }

    public int getStateCode() {
        return stateCode;
    }

    /**
     * The code with this number, or null when unknown.
     */
    public static ResponseCode getResponseEnum(int stateCode) {
        // A map lookup, not a scan of values(). Numbers in the gaps, e.g. 5 or 1010, give null.
        return BY_CODE.get(stateCode);
    }

    /**
     * The remark the given server type has for a status code, e.g. "broker: topic not exist".
     * A number unknown to that server type gives an "unknown status code" text.
     */
    public static String getStateCodeForRemark(ResponseCodeType type, int stateCode) {
        // Any type other than NAMESVR, null included, is labelled broker.
        String server = type == ResponseCodeType.NAMESVR ? "namesvr" : "broker";
        ResponseCode code = BY_CODE.get(stateCode);
        // A common code (null type) is accepted for either server; a code of the other server type
        // counts as unknown. (NAMESVR, 2003) gives "namesvr: unknown status code 2003", and (null,
        // 2003) gives "broker: unknown status code 2003".
        if (code == null || (code.type != null && code.type != type)) {
            return server + ": unknown status code " + stateCode;
        }
        // For example, (BROKER, 2003) gives "broker: topic not exist", and (NAMESVR, 0) gives
        // "namesvr: success".
        return server + ": " + code.remark;
    }
}
