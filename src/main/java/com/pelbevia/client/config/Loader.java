package com.pelbevia.client.config;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Locates the client config file named by ClientConfig.getConfigPath() on the file system
 * (absolute, or relative to the working directory).
 */
public class Loader {

    public static File load(String path) throws FileNotFoundException {
        // Making the path absolute resolves a relative one against the working directory, so
        // getParentFile in FileMonitor is not null even for a bare file name.
        File file = new File(path).getAbsoluteFile();
        // isFile is false for a directory as well as for a missing path.
        if (!file.isFile()) {
            throw new FileNotFoundException("client configuration file not found: " + file.getPath());
        }
        return file;
    }
}
