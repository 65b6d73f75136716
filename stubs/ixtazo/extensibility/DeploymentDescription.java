// Stand-in for the platform that loads the connector: an application's name and the folder it was built into.
package ixtazo.extensibility;

import java.io.File;

public class DeploymentDescription {
    private final String name;
    private final File path;

    public DeploymentDescription(String name, File path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public File getPath() {
        return path;
    }
}
