/*
 * Loads the client configuration XML into a ClientConfigContent, either as a classpath resource or
 * from a file path that comes from a ClientConfig or is built from the TLQCLI9HOMEDIR system
 * property. Both routes hand the open stream to load. load parses it with DOCTYPE declarations and
 * external entities turned off. It walks root, then section, then entry elements, and sets each
 * entry on the content object by reflection from the element name and its whitespace-stripped
 * text. The file route also starts a FileMonitor on the ClientConfig after loading, and every
 * route returns null when the file cannot be found or opened.
 */
package com.pelbevia.client.config;

import com.pelbevia.client.utils.ReflectionUtils;
import com.pelbevia.client.utils.Validators;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;

import org.xml.sax.SAXException;

public class XmlUtils {

    private static Logger log = LoggerFactory.getLogger(XmlUtils.class);

    public static final String XML_NAME = "tlqcli.conf.xml";

    private static final String XML_ROOT = "/";

    /**
     * Read once when the class loads, so later changes to the property are not seen; null when the
     * property is unset.
     */
    private static final String XML_HOME = System.getProperty("TLQCLI9HOMEDIR");

    /**
     * 配置文件路径默认classpath下，读取tlqcli.conf.xml
     *
     * @return 客户端配置内容，读取失败时为null
     */
    public static ClientConfigContent readConfigXML() {
        return readConfigXML(XML_NAME);
    }

    /**
     * 配置文件路径默认classpath下，读取xmlName
     *
     * @param xmlName 配置文件名
     * @return 客户端配置内容，读取失败时为null
     */
    public static ClientConfigContent readConfigXML(String xmlName) {
        //客户端配置文件名为空
        if (Validators.isEmpty(xmlName)) {
            // When Validators.isEmpty accepts the name, the method returns null before any lookup
            // and without logging.
            return null;
        }
        ClientConfigContent configContent = new ClientConfigContent();
        // The leading "/" makes the lookup absolute from the classpath root rather than relative
        // to this class's package. The stream is closed by try-with-resources.
        try (InputStream is = XmlUtils.class.getResourceAsStream(XML_ROOT + xmlName)) {
            //客户端配置文件为空
            if (is == null) {
                log.info("The client configuration file [{}] is empty", xmlName);
                return null;
            }
            //读取XML，将内容装载到ClientConfigContent中
            load(configContent, is);
        } catch (Exception e) {
            // Only failures opening or closing the stream, or the SAXException from load's parser
            // setup, reach here; parse errors are handled inside load.
            e.printStackTrace();
            log.error("Exception occurred while reading client configuration file [{}]: [{}]", xmlName, e.getMessage());
            configContent = null;
        }
        return configContent;
    }

    public static ClientConfigContent readConfigXMLToDir(final ClientConfig clientConfig) {
        //客户端配置文件名为空
        if (Validators.isEmpty(clientConfig.getConfigPath())) {
            log.info("The client configuration file [{}] is empty", XML_HOME);
            return null;
        }
        ClientConfigContent configContent = new ClientConfigContent();
        File configFile = null;
        try {
            // Any failure from Loader.load ends the call with null before parsing or monitoring
            // begins.
            configFile = Loader.load(clientConfig.getConfigPath());
        } catch (Exception e) {
            log.error("Failed to load client configuration file [{}]: [{}]", clientConfig.getConfigPath(), e.getMessage(), e);
            return null;
        }
        try (final InputStream is = Files.newInputStream(configFile.toPath())) {
            //读取XML，将内容装载到ClientConfigContent中
            load(configContent, is);
            //监控配置文件变更
            FileMonitor monitor = new FileMonitor();
            // Reached only after load returns; each successful call creates and starts a new
            // monitor with 5000L and the same ClientConfig.
            monitor.registerFileChangeListener(5000L, clientConfig);
            monitor.start();
        } catch (Exception e) {
            log.error("Exception occurred while reading client configuration file [{}]: [{}]", clientConfig.getConfigPath(), e.getMessage());
            configContent = null;
        }


        return configContent;
    }

    public static ClientConfigContent readConfigXMLToDir() {
        ClientConfig clientConfig = new ClientConfig();
        // E.g. with the property set to /opt/tlq, the path is /opt/tlq/tlqcli.conf.xml.
        clientConfig.setConfigPath(XML_HOME + XML_ROOT + XML_NAME);
        return readConfigXMLToDir(clientConfig);
    }

    /**
     * 读取XML，将内容装载到ClientConfigContent中
     *
     * @param configContent 客户端配置内容
     * @param is 配置文件输入流
     * @throws SAXException 设置解析器特性失败
     */
    public static void load(ClientConfigContent configContent, InputStream is) throws SAXException {
        SAXReader reader = new SAXReader();
        // The features must be set before read; a feature the parser rejects throws SAXException,
        // the only exception that leaves load.
        prevent_XXE_Attack(reader);
        try {
            Document document = reader.read(is);

            Element root = document.getRootElement();

            // Direct children of the root are sections whose own text is ignored; only their child
            // elements become settings, and deeper elements fold into their parent's text.
            for (Iterator sectionIterator = root.elementIterator(); sectionIterator.hasNext(); ) {
                Element section = (Element) sectionIterator.next();
                for (Iterator configContentIterator = section.elementIterator(); configContentIterator.hasNext(); ) {
                    Element child = (Element) configContentIterator.next();
                    setConfigContent(child, configContent);
                }
            }
        } catch (Exception e) {
            // Parse and reflection errors are logged, not rethrown, so the caller still gets its
            // content object with the entries set before the error.
            e.printStackTrace();
            configContent = null;
            log.error("Exception occurred while reading client configuration file [{}]: [{}]", XML_HOME + XML_ROOT + XML_NAME, e.getMessage());
        }
    }

    //防止xxe攻击
    private static void prevent_XXE_Attack(SAXReader saxReader) throws SAXException {
        // 禁止DTD声明
        saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        // 禁止外部通用实体
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);

        // 禁止外部参数实体
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    /**
     * 将配置项放入 客户端配置类ClientConfigContent 中
     *
     * @param element 配置项元素
     */
    private static void setConfigContent(Element element, ClientConfigContent configContent) {
        // All whitespace is removed, not just trimmed: a value written as " 10 0 " becomes "100".
        ReflectionUtils.setFieldValueToFieldType(configContent, element.getName(), element.getStringValue().replaceAll("\\s*", ""));
    }

    public static void main(String[] args) {
        ClientConfigContent configContent = XmlUtils.readConfigXMLToDir();
        System.out.println(configContent);
    }
}
