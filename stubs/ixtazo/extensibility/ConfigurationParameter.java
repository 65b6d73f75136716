// Stand-in for the platform that loads the connector: a settings key, "section.name".
package ixtazo.extensibility;

public final class ConfigurationParameter {
    private final String key;

    private ConfigurationParameter(String key) {
        this.key = key;
    }

    public static ConfigurationParameter create(String section, String name) {
        return new ConfigurationParameter(section + "." + name);
    }

    public String getKey() {
        return key;
    }
}
