package com.pelbevia.client.remoting.tls;

/**
 * TLS settings read from system properties. TLS is used only where the configuration asks for it
 * (tlsEnable, or a client config with useTLS); the certificate and key files must already exist.
 */
public class TlsSystemConfig {
    public static final String TLS_ENABLE = "htp.tls.enable";
    public static final String TLS_TEST_MODE_ENABLE = "htp.tls.test.mode.enable";
    public static final String TLS_CLIENT_CERTPATH = "htp.tls.client.certPath";
    public static final String TLS_CLIENT_KEYPATH = "htp.tls.client.keyPath";
    public static final String TLS_CLIENT_KEYPASSWORD = "htp.tls.client.keyPassword";
    public static final String TLS_CLIENT_TRUSTCERTPATH = "htp.tls.client.trustCertPath";

    /**
     * Read once when the class loads, so a property set later is not seen unless the field is
     * assigned. A missing value, or anything but "true" in any case, gives false.
     */
    public static boolean tlsEnable = Boolean.parseBoolean(System.getProperty(TLS_ENABLE, "false"));
    /** Trust any server certificate when no trust file is given (tests only). */
    public static boolean tlsTestModeEnable = Boolean.parseBoolean(System.getProperty(TLS_TEST_MODE_ENABLE, "false"));
    /**
     * Null when the property is not set, as are the other paths and the password.
     */
    public static String tlsClientCertPath = System.getProperty(TLS_CLIENT_CERTPATH);
    public static String tlsClientKeyPath = System.getProperty(TLS_CLIENT_KEYPATH);
    public static String tlsClientKeyPassword = System.getProperty(TLS_CLIENT_KEYPASSWORD);
    public static String tlsClientTrustCertPath = System.getProperty(TLS_CLIENT_TRUSTCERTPATH);
}
