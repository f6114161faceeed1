/*
 * A CommonMessage subtype that carries one user attribute string, a SystemProperties object and a
 * raw body, with no logic; MessageRequest holds a list of these. Each field stays null until set,
 * and the setters store references unchanged.
 */
package com.pelbevia.client.message;

import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.common.SystemProperties;

public class MessageBuffer extends CommonMessage {
    private String userAttr;
    private SystemProperties systemProperties;
    private byte[] body;

    public SystemProperties getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties(SystemProperties systemProperties) {
        this.systemProperties = systemProperties;
    }

    public String getUserAttr() {
        return userAttr;
    }

    public void setUserAttr(String userAttr) {
        this.userAttr = userAttr;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
