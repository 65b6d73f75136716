// Stand-in for the platform that loads the connector: its DOM helpers.
package ixtazo.hubedition.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public final class XmlUtils {
    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    public static Document newDocument() throws Exception {
        return newBuilder().newDocument();
    }

    public static Document loadXml(String xml) throws Exception {
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
