// Stand-in for the platform that loads the connector: the base of a connector's deploy service.
package ixtazo.extensibility;

import java.io.IOException;

import ixtazo.extensibility.exceptions.DeploymentException;

public abstract class Deployer {
    private final Configurations configurations = new Configurations();
    private final SymbolicLinksHandler symbolicLinksHandler = new SymbolicLinksHandler();

    public Configurations getConfigurations() {
        return configurations;
    }

    public SymbolicLinksHandler getSymbolicLinksHandler() {
        return symbolicLinksHandler;
    }

    public abstract void deploy(DeploymentDescription dd) throws DeploymentException;

    public abstract void undeploy(DeploymentDescription dd) throws DeploymentException;

    public abstract boolean existsInApplicationServer(DeploymentDescription dd) throws IOException;

    public abstract boolean isDeployed(String artifactName) throws IOException, DeploymentException;

    public abstract String getServerKind();

    public abstract String getApplicationServerVersion();

    public abstract String getApplicationServerProductName();
}
