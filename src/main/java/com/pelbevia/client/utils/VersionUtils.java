package com.pelbevia.client.utils;

/**
 * Version of this client library, sent in heartbeats.
 */
public class VersionUtils {

    private static final String DEFAULT_VERSION = "1.0.0";

    /**
     * The jar's Implementation-Version when packaged with one, else the built-in version.
     */
    public static String getVersion() {
        Package pkg = VersionUtils.class.getPackage();
        // getPackage can be null, and the Implementation-Version is null when the manifest has
        // none, as when running from plain class directories.
        String version = pkg == null ? null : pkg.getImplementationVersion();
        return version == null ? DEFAULT_VERSION : version;
    }
}
