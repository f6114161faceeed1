/*
 * Holds the outcome of one admin call as four fields that are set once by the static factories and
 * then only read. Callers build a result with success, failure or build and read it through the
 * getters; a failure built from a ResponseCode gets its message from that enum's own lookup.
 */
package com.pelbevia.client.tools.admin.common;

import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;

/**
 * Outcome of an admin call: success flag, status code, message and the returned data (whose type
 * depends on the call).
 */
public class AdminResult {
    private final boolean success;
    private final int code;
    private final String msg;
    /**
     * Untyped, so each reader must cast it to the type its call returns; for example, TraceSwitch
     * casts it to Properties. It is null for every failure built by the failure factories.
     */
    private final Object data;

    private AdminResult(boolean success, int code, String msg, Object data) {
        this.success = success;
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static AdminResult build(boolean success, int code, String msg, Object data) {
        return new AdminResult(success, code, msg, data);
    }

    public static AdminResult success() {
        return success(null);
    }

    public static AdminResult success(Object data) {
        // A success always carries the SUCCESS state code and a null message, so callers should
        // read getData rather than getMsg.
        return new AdminResult(true, ResponseCode.SUCCESS.getStateCode(), null, data);
    }

    public static AdminResult failure(int code, String msg) {
        return new AdminResult(false, code, msg, null);
    }

    public static AdminResult failure(ResponseCode responseCode) {
        int code = responseCode.getStateCode();
        // The message is looked up with the BROKER response-code type whatever the calling side,
        // using the same code the result carries.
        return failure(code, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, code));
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "AdminResult{" +
                "success=" + success +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
