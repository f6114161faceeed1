package com.pelbevia.client.utils;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the error-number catalogue shipped as the classpath resource {@link #ERROR_XML}:
 * {@code <errors><error no="N"><zh_CN>...</zh_CN><en_US>...</en_US></error>...</errors>}.
 */
public class XmlParser {
    private static final Logger log = LoggerFactory.getLogger(XmlParser.class);

    public static final String ERROR_XML = "/htp_error_no.xml";

    private static final String ZH_CN = "zh_CN";
    private static final String EN_US = "en_US";

    /**
     * Looks up the error number as written (no parsing to int). Returns the trimmed texts under
     * "zh_CN" and "en_US", or empty Properties when the number is unknown or the catalogue cannot
     * be read.
     */
    public static Properties parserErrorXml(String errorNo) {
        Properties properties = new Properties();
        // The leading "/" resolves the name from the classpath root, not relative to this package.
        // The catalogue is read again on every call.
        try (InputStream is = XmlParser.class.getResourceAsStream(ERROR_XML)) {
            if (is == null) {
                log.error("The error number file [{}] is not found", ERROR_XML);
                return properties;
            }
            SAXReader reader = new SAXReader();
            // 防止xxe攻击
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // External general and parameter entities are also turned off for parsers that still
            // accept a DOCTYPE.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(is);
            for (Element error : document.getRootElement().elements("error")) {
                // Compared as text, so "01" does not match "1". A null errorNo throws here and
                // ends in empty Properties.
                if (errorNo.equals(error.attributeValue("no"))) {
                    // A missing child gives null, and Properties rejects null values: with zh_CN
                    // missing nothing is set, and with en_US missing only zh_CN is kept.
                    properties.setProperty(ZH_CN, error.elementTextTrim(ZH_CN));
                    properties.setProperty(EN_US, error.elementTextTrim(EN_US));
                    // With duplicate numbers, the first entry in file order wins.
                    break;
                }
            }
        } catch (Exception e) {
            log.error("Exception occurred while reading error number file [{}]: [{}]", ERROR_XML, e.getMessage());
        }
        return properties;
    }
}
