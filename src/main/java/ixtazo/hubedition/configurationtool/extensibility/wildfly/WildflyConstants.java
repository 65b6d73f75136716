/*
 * Holds the names, configuration keys and server-specific strings shared by the Wildfly
 * configurator and deployer.
 */
package ixtazo.hubedition.configurationtool.extensibility.wildfly;

import ixtazo.extensibility.ConfigurationParameter;

/**
 * Constants class for all the constants needed in the JBoss setup process
 * 
 */
public interface WildflyConstants {

    public final static String CONNECTOR_NAME = "IxtaZo.Wildfly";
    public final static String APPLICATION_SERVER_KIND = "Wildfly";
    public final static String PRODUCT_NAME_FOR_COMMUNITY = "Community";
    public final static String DEPLOY_DIR = "DeployDir";
    /**
     * Key scoped to the connector name, under which the configurator stores and the deployer reads
     * the deploy directory.
     */
    public final static ConfigurationParameter DEPLOY_DIR_PARAMETER = ConfigurationParameter.create(CONNECTOR_NAME, DEPLOY_DIR);
    /**
     * Undeploy failures whose message contains this code are swallowed rather than rethrown.
     */
    public final static String DEPLOYERROR_NOTDEPLOYED = "JBAS014807";

    // environment variables
    public final static String APPLICATION_SERVER_HOME_ENV_VAR = "WILDFLY_HOME";
    /**
     * Combined with WILDFLY_HOME to locate the server log whose tail is attached to deployment
     * errors.
     */
    public final static String APPLICATION_SERVER_LOG = "/standalone/log/server.log";


}
