// Stand-in for the platform that loads the connector: the base of a connector's configuration tool.
package ixtazo.extensibility;

public abstract class Configurator {
    private final Configurations configurations = new Configurations();

    public Configurations getConfigurations() {
        return configurations;
    }

    public abstract String getName();

    public abstract void configure(UserInteractions ui) throws java.io.IOException;

    public abstract void configureWithDefaultValues();
}
