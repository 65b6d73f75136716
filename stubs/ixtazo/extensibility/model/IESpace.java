// Stand-in for the platform that loads the connector: the compiler's model of an application
// (an eSpace), over the folder it is generated into.
package ixtazo.extensibility.model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class IESpace {
    private final File folder;
    private final String contextRoot;

    public IESpace(File folder, String contextRoot) {
        this.folder = folder;
        this.contextRoot = contextRoot;
    }

    public String getContextRoot() {
        return contextRoot;
    }

    /** The text of templates/name from the classpath. */
    public String getConfigurationFileTemplate(String name) throws IOException {
        try (InputStream in = IESpace.class.getClassLoader().getResourceAsStream("templates/" + name)) {
            if (in == null) {
                throw new IOException("No template " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Writes the file's document to its relative path under the application's folder. */
    public void writeNewConfigurationFile(XmlConfigurationFile file) throws Exception {
        File target = new File(folder, file.getRelativePath().getPath());
        target.getParentFile().mkdirs();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(file.getDocument()), new StreamResult(target));
    }
}
