/*
 * Reacts to change events from a commons-io file observer. It parses the changed file with
 * XmlUtils.load into a fresh ClientConfigContent and passes that to resetClientConfig on the
 * ClientConfig given at construction, updating that config in place. Failures are logged rather
 * than rethrown, so the observer keeps running. Start and stop events do nothing.
 */
package com.pelbevia.client.config;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 客户端配置文件监听
 */
public class FileListener extends FileAlterationListenerAdaptor {

    private static final Logger log = LoggerFactory.getLogger(FileListener.class);

    // 配置文件名称
    private String fileName;

    // 客户端配置信息
    private ClientConfig clientConfig;

    /**
     * The ClientConfig is held by reference, so reloads change the same instance its other users
     * already hold.
     */
    public FileListener(String fileName, ClientConfig clientConfig) {
        this.fileName = fileName;
        this.clientConfig = clientConfig;
    }

    /**
     * 配置文件变化监听
     */
    @Override
    public void onFileChange(File file) {
        log.info("config File changed! reload ans: {}", file.getName());
        // 读取客户端配置文件
        ClientConfigContent clientConfigContent = new ClientConfigContent();
        //创建InputStream实例
        try (InputStream inputStream = new FileInputStream(file)) {
            // loading file to clientConfig
            XmlUtils.load(clientConfigContent, inputStream);
            if (clientConfigContent != null) {
                //动态加载数据
                clientConfig.resetClientConfig(clientConfigContent);
                log.info("Configuration Information After Changes to the Configuration File:{}", clientConfig.toString());
            }
        } catch (Exception e) {
            // The config may already be partly updated when resetClientConfig throws midway.
            log.error("Exception occurred while converting client configuration file [{}]: [{}]", file.getName(), e);
        }
    }

    @Override
    public void onStart(FileAlterationObserver observer) {
    }


    @Override
    public void onStop(FileAlterationObserver observer) {
    }

}
