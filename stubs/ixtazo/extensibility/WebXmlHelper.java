// Stand-in for the platform that loads the connector: the compiler's web.xml helper.
package ixtazo.extensibility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ixtazo.extensibility.model.XmlConfigurationFile;

public class WebXmlHelper {
    /** Appends a listener to a web.xml document; any other document is left as it is. */
    public void addServletContextListener(XmlConfigurationFile file, Class<?> listenerClass) {
        Document document = file.getDocument();
        Element root = document.getDocumentElement();
        if (!"web-app".equals(root.getLocalName())) {
            return;
        }
        Element listener = document.createElementNS(root.getNamespaceURI(), "listener");
        Element listenerClassElement = document.createElementNS(root.getNamespaceURI(), "listener-class");
        listenerClassElement.setTextContent(listenerClass.getName());
        listener.appendChild(listenerClassElement);
        root.appendChild(listener);
    }
}
