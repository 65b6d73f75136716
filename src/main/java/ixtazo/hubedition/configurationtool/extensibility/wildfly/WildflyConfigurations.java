/*
 * Records the Wildfly deploy directory as a connector configuration value. configure derives it
 * from the WILDFLY_HOME environment variable, while configureWithDefaultValues stores an empty
 * string; both write it under WildflyConstants.DEPLOY_DIR_PARAMETER, where the deployer reads it.
 */
package ixtazo.hubedition.configurationtool.extensibility.wildfly;

import java.io.File;

import ixtazo.hubedition.util.StringUtils;

public class WildflyConfigurations extends ixtazo.extensibility.Configurator {

    public String getName() {
        return WildflyConstants.CONNECTOR_NAME;
    }

    public void configure(final ixtazo.extensibility.UserInteractions ui)
            throws java.io.IOException {

        // The deploy directory is derived from WILDFLY_HOME
        String homeOfWildfly = System.getenv(WildflyConstants.APPLICATION_SERVER_HOME_ENV_VAR);
        // An unset or empty variable fails here, before any value is stored.
        if (StringUtils.isNullOrEmpty(homeOfWildfly)) {
            throw new IllegalStateException("Environment variable WILDFLY_HOME is not defined.");
        }
        // With WILDFLY_HOME=/opt/wildfly this is /opt/wildfly/standalone/deployments;
        // getCanonicalPath below normalises it and can throw IOException.
        final File newDeployDir = new File(homeOfWildfly + "/standalone/deployments");

        this.getConfigurations().put(ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConstants.DEPLOY_DIR_PARAMETER,
                newDeployDir.getCanonicalPath());
    }

    public void configureWithDefaultValues() {
        this.getConfigurations().put(ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConstants.DEPLOY_DIR_PARAMETER, "");
    }

}
