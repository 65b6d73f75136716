// Stand-in for the platform that loads the connector: its settings store, kept in a properties file
// (the system property ixtazo.configurations, default platform.properties in the working folder).
package ixtazo.extensibility;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class Configurations {
    private final Path file = Paths.get(System.getProperty("ixtazo.configurations", "platform.properties"));

    public String get(ConfigurationParameter parameter) {
        return load().getProperty(parameter.getKey());
    }

    public void put(ConfigurationParameter parameter, String value) {
        Properties properties = load();
        properties.setProperty(parameter.getKey(), value);
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            properties.store(out, null);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Properties load() {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = new FileInputStream(file.toFile())) {
                properties.load(in);
            }
            catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }
}
