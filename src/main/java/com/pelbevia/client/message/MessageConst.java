/*
 * String keys for Message's properties map; Message writes its default values under the expiry,
 * persistence and priority keys.
 */
package com.pelbevia.client.message;

public class MessageConst {
    /**过期时间*/
    public static final String  MESSAGE_EXPIRY     = "EXPIRY"     ;
    /**持久化（0代表非持久化,1代表持久化，默认为0）*/
    public static final String  MESSAGE_PERSISTENCE    = "PERSISTENCE";
    /**优先级priority 0 - 9*/
    public static final String  MESSAGE_PRIORITY   = "PRIORITY"   ;
    /**延时时间*/
    public static final String  MESSAGE_DELAYTIME   = "DELAYTIME"   ;

    /**消息编号*/
    public static final String MESSAGE_ID  = "MESSAGE_ID";
}
