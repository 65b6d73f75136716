// Stand-in for the platform that loads the connector: its symbolic links handler, on java.nio.file.Files.
package ixtazo.extensibility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SymbolicLinksHandler {
    public boolean isSymbolicLink(String path) {
        return Files.isSymbolicLink(Paths.get(path));
    }

    public void createSymbolicLink(String target, String link) throws IOException {
        Files.createSymbolicLink(Paths.get(link), Paths.get(target));
    }

    public String getSymbolicLinkTarget(String link) throws IOException {
        return Files.readSymbolicLink(Paths.get(link)).toString();
    }
}
