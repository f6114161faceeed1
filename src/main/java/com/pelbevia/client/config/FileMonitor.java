package com.pelbevia.client.config;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Polls the client config file for changes and lets a FileListener re-apply it to the ClientConfig.
 * The polling thread is a daemon, so it does not keep the JVM alive after the client is shut down.
 */
public class FileMonitor {

    private static final Logger log = LoggerFactory.getLogger(FileMonitor.class);

    private FileAlterationMonitor monitor;

    public FileMonitor() {
    }

    /**
     * Watches the directory of clientConfig.getConfigPath(), filtered to the file's name.
     *
     * @param interval polling interval in milliseconds
     */
    public void registerFileChangeListener(long interval, ClientConfig clientConfig) throws FileNotFoundException {
        // Throws FileNotFoundException when the path is not an existing file, so no monitor is
        // created.
        File file = Loader.load(clientConfig.getConfigPath());
        String fileName = file.getName();
        // The commons-io observer watches a directory, so the parent is watched and the name
        // filter keeps events to this one file.
        FileAlterationObserver observer = new FileAlterationObserver(file.getParentFile(), FileFilterUtils.nameFileFilter(fileName));
        observer.addListener(new FileListener(fileName, clientConfig));
        // A second call replaces the monitor field; a monitor already started keeps running.
        monitor = new FileAlterationMonitor(interval, observer);
        monitor.setThreadFactory(r -> {
            Thread t = new Thread(r, "TLQConfigFileMonitor_" + fileName);
            t.setDaemon(true);
            return t;
        });
        log.info("monitor client configuration file [{}] every {} ms", file.getPath(), interval);
    }

    /**
     * registerFileChangeListener must come first, because monitor is null until then. A
     * FileAlterationMonitor that is already running throws when started again.
     */
    public void start() throws Exception {
        monitor.start();
    }
}
