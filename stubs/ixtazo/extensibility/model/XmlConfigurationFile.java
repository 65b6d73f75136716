// Stand-in for the platform that loads the connector: an XML configuration file of an application,
// by its path relative to the application's folder.
package ixtazo.extensibility.model;

import java.io.File;

import org.w3c.dom.Document;

public class XmlConfigurationFile {
    private final File relativePath;
    private final Document document;

    public XmlConfigurationFile(File relativePath, Document document) {
        this.relativePath = relativePath;
        this.document = document;
    }

    public File getRelativePath() {
        return relativePath;
    }

    public Document getDocument() {
        return document;
    }
}
