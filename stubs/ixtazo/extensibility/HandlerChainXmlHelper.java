// Stand-in for the platform that loads the connector: the compiler's JAX-WS handler chain helper.
package ixtazo.extensibility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ixtazo.extensibility.model.XmlConfigurationFile;

public class HandlerChainXmlHelper {
    /** Appends a handler to the handler chain of a handler-chains document; any other document is left as it is. */
    public void addSoapHandler(XmlConfigurationFile file, Class<?> handlerClass) {
        Document document = file.getDocument();
        Element root = document.getDocumentElement();
        if (!"handler-chains".equals(root.getLocalName())) {
            return;
        }
        String namespace = root.getNamespaceURI();
        NodeList chains = root.getElementsByTagNameNS(namespace, "handler-chain");
        Element chain = chains.getLength() > 0 ? (Element) chains.item(0) : (Element) root.appendChild(document.createElementNS(namespace, "handler-chain"));
        Element handler = document.createElementNS(namespace, "handler");
        Element handlerClassElement = document.createElementNS(namespace, "handler-class");
        handlerClassElement.setTextContent(handlerClass.getName());
        handler.appendChild(handlerClassElement);
        chain.appendChild(handler);
    }
}
