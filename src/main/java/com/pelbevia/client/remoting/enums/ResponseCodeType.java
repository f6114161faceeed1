package com.pelbevia.client.remoting.enums;

/**
 * The kind of server that answered, which selects the remark table of a status code.
 */
public enum ResponseCodeType {
    /**
     * BROKER and NAMESVR each select their own remark table, so one status code number can carry a
     * different remark per server kind.
     */
    BROKER,
    NAMESVR
}
