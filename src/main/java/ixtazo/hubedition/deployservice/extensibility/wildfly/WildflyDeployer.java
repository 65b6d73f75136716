/*
 * Deploys, redeploys and undeploys applications on a local Wildfly server by pairing a symbolic
 * link in the deploy directory with requests to the server's management interface. deploy replaces
 * the link and touches JSP files. It then asks the server whether it already knows the deployment,
 * which decides between a redeploy and an add. Each server call runs through
 * executeModelClientOperation, which opens a client on localhost, answers authentication
 * callbacks, retries connection failures and closes the client; executeDeploymentOperation layers
 * deployment plans on top of it. deploy and undeploy are synchronized on the instance, and their
 * failures surface as DeploymentException.
 */
package ixtazo.hubedition.deployservice.extensibility.wildfly;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;

import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.helpers.standalone.DeploymentAction;
import org.jboss.as.controller.client.helpers.standalone.DeploymentPlan;
import org.jboss.as.controller.client.helpers.standalone.DeploymentPlanBuilder;
import org.jboss.as.controller.client.helpers.standalone.InitialDeploymentPlanBuilder;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentActionResult;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentManager;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentPlanResult;
import org.jboss.as.controller.client.helpers.standalone.ServerUpdateActionResult;
import org.jboss.dmr.ModelNode;

import ixtazo.extensibility.exceptions.DeploymentException;
import ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConstants;
import ixtazo.hubedition.util.RefParmHolder;
import ixtazo.hubedition.util.RefParmHolderInteger;
import ixtazo.hubedition.util.SearchOption;
import ixtazo.hubedition.util.StringUtils;
import ixtazo.hubedition.util.ThreadUtils;
import ixtazo.hubedition.util.TryParseUtils;
import ixtazo.hubedition.util.WrappedException;
import ixtazo.hubedition.util.delegates.Action;
import ixtazo.hubedition.util.delegates.Func;
import ixtazo.runtimecommon.OSTrace;

/**
 * 
 * Deploys applications to a Wildfly server through its management API.
 * 
 */
public final class WildflyDeployer extends ixtazo.extensibility.Deployer {

    /**
     * Pause between attempts when the management interface cannot be reached; with
     * RETRIES_BEFORE_FAILING of 3, an unreachable server costs two pauses, about one second,
     * before the failure is reported.
     */
    private final static int MILLIS_BETWEEN_RETRIES = 500;
    private final static int RETRIES_BEFORE_FAILING = 3;

    /**
     * Filled lazily by getDeployDirectory; once a non-null value is cached, later configuration
     * changes are not picked up by this instance.
     */
    private String deployDirectory = null;

    private String getDeployDirectory() {
        if (this.deployDirectory == null) {
            this.deployDirectory = getConfigurations().get(ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConstants.DEPLOY_DIR_PARAMETER);
        }
        return this.deployDirectory;
    }

    /**
     * Reads the management port from the OSJBossDeployerRemotingPort system property; "10090"
     * yields 10090, while a value that fails to parse, such as "abc", falls back to 9999.
     */
    private static int getDeployerRemotingPort() {
        RefParmHolderInteger port = new RefParmHolderInteger();
        return TryParseUtils.intTryParse(System.getProperty("OSJBossDeployerRemotingPort"), port) ? (Integer) port.getVal() : 9999;
    }

    /**
     * Username and password for the management client come from system properties, with fixed
     * defaults when those are unset.
     */
    private static String getDeployerRemotingUserName() {
        return System.getProperty("OSJBossDeployerRemotingUserName", "osdeployservice");
    }

    private static String getDeployerRemotingPassword() {
        return System.getProperty("OSJBossDeployerRemotingPassword", "changeme");
    }

    /**
     * Clears whatever sits at the deploy path. A symbolic link is removed itself with File.delete,
     * leaving the application it points at intact. A real file or folder goes through FileUtils,
     * and only if it exists, so a missing path is not an error.
     */
    private void deletePath(java.io.File file)
            throws java.io.IOException {
        final String absolutePath = file.getAbsolutePath();

        // Symbolic links are deleted as a file
        if (this.getSymbolicLinksHandler().isSymbolicLink(absolutePath)) {
            file.delete();
        }
        else {
            if (file.exists()) {
                ixtazo.hubedition.util.FileUtils.delete(absolutePath);
            }
        }
    }

    /**
     * Returns the tail of the server log under WILDFLY_HOME, read as UTF-8, for attaching to
     * deployment errors; without WILDFLY_HOME it returns an empty string.
     */
    private static String readApplicationServerLastBytes() {
        final StringBuilder sb = new StringBuilder();

        final String applicationServerHome = System.getenv(ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConstants.APPLICATION_SERVER_HOME_ENV_VAR);

        if (!StringUtils.isNullOrEmpty(applicationServerHome)) {
            final String logFilePath = ixtazo.hubedition.util.FileUtils.combine(applicationServerHome,
                    ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConstants.APPLICATION_SERVER_LOG);
            final String logContent = ixtazo.hubedition.servercommon.utils.ApplicationServerUtils.readApplicationServerLogLastBytes(logFilePath, "UTF-8");
            sb.append(logContent);

        }
        return sb.toString();
    }

    /**
     * Synchronized so that concurrent deploys and undeploys on this instance do not interleave
     * link replacement with server requests.
     */
    @Override
    public synchronized void deploy(final ixtazo.extensibility.DeploymentDescription dd) throws ixtazo.extensibility.exceptions.DeploymentException {

        try {

            final java.io.File deployPath = this.getDeployPath(dd.getName());
            final String jBossApplicationServerFullPathName = deployPath.getAbsolutePath();
            final java.io.File target = dd.getPath();
            // The canonical target path is what the link points to, and it is the value
            // existsInApplicationServer later compares link targets against.
            final String targetDeployFullName = target.getCanonicalPath();

            // Delete existing file (symbolic or otherwise)
            deletePath(deployPath);
            // Create symbolic link
            this.getSymbolicLinksHandler().createSymbolicLink(targetDeployFullName, jBossApplicationServerFullPathName); // Target, Source

            // JSP files in the application root and under Blocks get a fresh modification time
            // before the server is asked to deploy or redeploy.
            touchJSPFiles(target);

            OSTrace.debug("Deploying application: " + dd.getName() + " : " + jBossApplicationServerFullPathName + " (" + targetDeployFullName + ")");

            // The server names the deployment after the link's file name, for example Shop.war,
            // and the management requests use this as their address.
            final String shortName = deployPath.getName();

            // Redeploy if the server already knows the deployment, otherwise add and deploy it
            if (this.isDeployed(shortName)) {
                // isDeployed opens its own client, so a deploy makes two separate connections,
                // each with its own retries.
                this.executeModelClientOperation(redeploy(shortName));
            }
            else {
                this.executeModelClientOperation(firstDeployAction(shortName));
            }

        }
        catch (final Exception e) {
            // An existing DeploymentException keeps any extra info it already carries and gets the
            // log tail only when it has none. Any other exception is wrapped and always gets the
            // log tail.
            DeploymentException ex = null;
            if (e instanceof DeploymentException) {
                ex = (DeploymentException) e;
                if (StringUtils.isNullOrEmpty(ex.getExtraInfo())) {
                    ex.setExtraInfo(readApplicationServerLastBytes());
                }
                throw ex;
            }
            else {
                ex = new DeploymentException(e);
                ex.setExtraInfo(readApplicationServerLastBytes());
                throw ex;
            }
        }
    }

    /**
     * Replaces the deployment content and manages its runtime state
     */
    private Action.Action1<ModelControllerClient> redeploy(final String shortName) {
        // Builds a redeploy request addressed to the existing deployment; the operation runs
        // later, when executeModelClientOperation hands it a connected client.
        return new Action.Action1<ModelControllerClient>() {

            @Override
            protected void executeImpl(final ModelControllerClient client)
                    throws Exception {

                final ModelNode contentItemNode = new ModelNode();
                // Set the path for the content we want to use
                final String path = "deployments/" + shortName;
                contentItemNode.get("path").set(path);

                // Set relative-to -> This could be null for absolute paths
                final String relativeTo = "jboss.server.base.dir";
                contentItemNode.get("relative-to").set(relativeTo);

                // Set the archive setting for the raw content
                contentItemNode.get("archive").set(false);

                // The content is basically just a list of paths
                final ModelNode newContent = new ModelNode();
                newContent.add(contentItemNode);

                // Now prepare the redeploy operation
                final ModelNode redeployOperation = new ModelNode();
                redeployOperation.get("operation").set("redeploy");
                // The address is the pair deployment=<shortName>, for example deployment=Shop.war.
                redeployOperation.get("address").set("deployment", shortName);

                final ModelNode outcome = client.execute(redeployOperation);
                // A non-success outcome becomes a DeploymentException carrying the server's
                // failure description, which executeModelClientOperation rethrows at once without
                // retrying.
                if (!isSuccessfulOutcome(outcome)) {
                    throw new DeploymentException(outcome.get("failure-description").asString());
                }
            }
        };
    }

    /**
     * Builds an add request that registers and enables the deployment in one step. Its content
     * points at deployments/<shortName> relative to jboss.server.base.dir, with archive set to
     * false, so the server reads the linked folder instead of an archive file.
     */
    private Action.Action1<ModelControllerClient> firstDeployAction(final String shortName) {
        return new Action.Action1<ModelControllerClient>() {

            @Override
            protected void executeImpl(final ModelControllerClient client)
                    throws Exception {

                final String runtimeName = shortName;
                final boolean enabled = true;
                // Set the path for the content we want to use
                final String path = "deployments/" + shortName;
                // Set relative-to -> This could depend on if using standalone mode or running on a Domain (slaves behind the scenes)
                final String relativeTo = "jboss.server.base.dir";
                // Set the archive setting for the raw content
                final boolean archive = false;

                final ModelNode contentItemNode = new ModelNode();
                contentItemNode.get("path").set(path);
                contentItemNode.get("relative-to").set(relativeTo);
                contentItemNode.get("archive").set(archive);

                // The content is basically just a list of paths
                final ModelNode newContent = new ModelNode();
                newContent.add(contentItemNode);

                // Now prepare the add operation
                final ModelNode addAndDeployComposite = new ModelNode();
                addAndDeployComposite.get("operation").set("add");
                addAndDeployComposite.get("runtime-name").set(runtimeName);
                addAndDeployComposite.get("enabled").set(enabled);

                addAndDeployComposite.get("content").set(newContent);
                addAndDeployComposite.get("address").set("deployment", shortName);

                final ModelNode outcome = client.execute(addAndDeployComposite);
                if (!isSuccessfulOutcome(outcome)) {
                    throw new DeploymentException(outcome.get("failure-description").asString());
                }
            }
        };

    }

    /**
     * Only an outcome field equal to "success" counts; any other value gives false.
     */
    public static boolean isSuccessfulOutcome(final ModelNode outcome) {
        return outcome.get("outcome").asString().equals("success");
    }

    /**
     * Opens a fresh client to localhost on the configured port for each call and closes it in
     * finally, whether the operation succeeds or fails.
     */
    private void executeModelClientOperation(final Action.Action1<ModelControllerClient> operation)
            throws DeploymentException, java.io.IOException {

        final ModelControllerClient client = ModelControllerClient.Factory.create("localhost", getDeployerRemotingPort(), new CallbackHandler() {

            @Override
            public void handle(final Callback[] callbacks)
                    throws java.io.IOException, UnsupportedCallbackException {
                // A lone name request is answered with a fixed anonymous name. Otherwise, each
                // callback is answered in turn: realm with its default, and name and password from
                // the system-property credentials.
                if (callbacks.length == 1 && callbacks[0] instanceof NameCallback) {
                    ((NameCallback) callbacks[0]).setName("anonymous demo user");
                }
                else {
                    for (final Callback current : callbacks) {
                        if (current instanceof RealmCallback) {
                            final RealmCallback rcb = (RealmCallback) current;
                            rcb.setText(rcb.getDefaultText());
                        }
                        else if (current instanceof RealmChoiceCallback) {
                            // Choosing among realms is refused, as is any callback type not
                            // listed, and either refusal aborts authentication.
                            throw new UnsupportedCallbackException(current, "Realm choice not currently supported.");
                        }
                        else if (current instanceof NameCallback) {
                            ((NameCallback) current).setName(getDeployerRemotingUserName());
                        }
                        else if (current instanceof PasswordCallback) {
                            ((PasswordCallback) current).setPassword(getDeployerRemotingPassword().toCharArray());
                        }
                        else {
                            throw new UnsupportedCallbackException(current);
                        }
                    }
                }
            }
        });

        try {
            // The counter is compared before it is incremented, so the body sees i = 1, 2, 3, 4.
            // An IOException at i = 1 or 2 sleeps and loops again; at i = 3 it throws, so a server
            // that never answers costs three attempts. A successful execute breaks out at once.
            for (int i = 0; i++ <= RETRIES_BEFORE_FAILING;) {
                try {
                    operation.execute(client);
                    break;
                }
                catch (final Exception e) {
                    // The cause may arrive wrapped, so it is unwrapped before deciding whether it
                    // is a connection problem.
                    final Exception unwrappedEx = WrappedException.unwrapExceptionIfNeeded(e);
                    if (unwrappedEx instanceof IOException) {
                        // JBoss is not up yet, wait 500 milliseconds
                        if (i < RETRIES_BEFORE_FAILING) {
                            ThreadUtils.sleep(MILLIS_BETWEEN_RETRIES);
                        }
                        else {
                            OSTrace.info("Connection failed while trying to execute operation. Retrying.", unwrappedEx);
                            throw new DeploymentException("Could not connect to Wildfly. Make sure it is running.", unwrappedEx);
                        }
                    }
                    else {
                        // A DeploymentException from the operation, such as a failed outcome, is
                        // rethrown without further attempts; other exception types are passed to
                        // wrapExceptionIfNeeded.
                        if (unwrappedEx instanceof DeploymentException) {
                            throw (DeploymentException) unwrappedEx;
                        }
                        else {
                            WrappedException.wrapExceptionIfNeeded(unwrappedEx);
                        }
                    }
                }
            }
        }
        finally {
            client.close();
        }
    }

    /**
     * Runs a deployment plan built by deploymentPlanCreator through the same client and retry
     * path; a plan with no actions is never sent and completes without error.
     */
    private void executeDeploymentOperation(final Func.Func1<DeploymentPlanBuilder, DeploymentPlan> deploymentPlanCreator)
            throws java.io.IOException, DeploymentException {
        this.executeModelClientOperation(new Action.Action1<ModelControllerClient>() {

            @Override
            protected void executeImpl(final ModelControllerClient client)
                    throws Exception {

                final ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(client);
                final InitialDeploymentPlanBuilder plan = manager.newDeploymentPlan();

                final List<Throwable> errors = new LinkedList<Throwable>();

                final DeploymentPlan deploymentPlan = deploymentPlanCreator.execute(plan);

                if (deploymentPlan.getDeploymentActions().size() > 0) {

                    try {

                        // get() blocks until the server has finished the whole plan.
                        final ServerDeploymentPlanResult planResult = manager.execute(deploymentPlan).get();

                        for (final DeploymentAction a : deploymentPlan.getDeploymentActions()) {

                            final ServerDeploymentActionResult actionResult = planResult.getDeploymentActionResult(a.getId());

                            final ServerUpdateActionResult.Result result = actionResult.getResult();

                            // NOT_EXECUTED, FAILED and ROLLED_BACK each record the action's
                            // exception; any other result counts as success.
                            switch (result) {
                            case NOT_EXECUTED:
                                // This can be caused by an earlier failure or a deploy action itself being rolled back.
                                errors.add(actionResult.getDeploymentException());
                                break;
                            case FAILED:
                                errors.add(actionResult.getDeploymentException());
                                break;
                            case ROLLED_BACK:
                                errors.add(actionResult.getDeploymentException());
                                break;
                            default:
                                break;
                            }
                        }
                    }
                    catch (final InterruptedException ex) {
                        // Interruption and execution failures are collected with the action
                        // failures instead of propagating on their own.
                        errors.add(ex);
                    }
                    catch (final ExecutionException ex) {
                        errors.add(ex);
                    }
                }

                // All collected messages are joined, one per line, into a single
                // DeploymentException. Null entries are skipped, so a list holding only nulls
                // still throws, with an empty message.
                if (errors.size() > 0) {
                    final StringBuilder sb = new StringBuilder();
                    for (final Throwable t : errors) {
                        if (t != null) {
                            sb.append(t.getMessage() + "\n");
                        }
                    }
                    throw new DeploymentException(sb.toString());
                }
            }
        });

    }

    private String addWarSuffix(final String artifactName) {
        return artifactName + ".war";
    }

    /**
     * Joins the deploy directory with the name plus .war; the name "Shop" gives <deploy
     * dir>/Shop.war.
     */
    private java.io.File getDeployPath(final String name)
            throws java.io.IOException {
        return new java.io.File(this.getDeployDirectory(), this.addWarSuffix(name));
    }

    /**
     * Undeploys the deployment and removes it from the server through a plan, then deletes the
     * link in the deploy directory in finally, whether or not the plan succeeded.
     */
    @Override
    public synchronized void undeploy(final ixtazo.extensibility.DeploymentDescription deployment)
            throws ixtazo.extensibility.exceptions.DeploymentException {

        try {

            this.executeDeploymentOperation(new Func.Func1<DeploymentPlanBuilder, DeploymentPlan>() {

                @Override
                protected DeploymentPlan executeImpl(final DeploymentPlanBuilder builder)
                        throws Exception {

                    return builder.undeploy(addWarSuffix(deployment.getName())).andRemoveUndeployed().build();
                }
            });

        }
        catch (final Exception e) {

            // A failure whose message contains WildflyConstants.DEPLOYERROR_NOTDEPLOYED is
            // ignored, so undeploying something the server does not have still succeeds.
            if (e.getMessage() != null && e.getMessage().contains(WildflyConstants.DEPLOYERROR_NOTDEPLOYED)) {
                // Not an error
            }
            else {
                throw new DeploymentException(e);
            }
        }
        finally {
            // Always remove the symbolic link/folder
            try {
                // This runs even when a failure is already propagating, and an IOException here
                // replaces that exception.
                this.deletePath(this.getDeployPath(deployment.getName()));
            }
            catch (final java.io.IOException ioe) {
                throw new DeploymentException(ioe);
            }
        }

    }

    /**
     * Returns true when a symbolic link in the deploy directory resolves to the canonical path of
     * dd.getPath(); plain files and folders there are filtered out and never match.
     */
    @Override
    public boolean existsInApplicationServer(final ixtazo.extensibility.DeploymentDescription dd)
            throws java.io.IOException {

        final FileFilter ff = new FileFilter() {

            @Override
            public boolean accept(final File candidate) {
                return getSymbolicLinksHandler().isSymbolicLink(candidate.getAbsolutePath());
            }
        };

        final java.io.File deployDir = new java.io.File(this.getDeployDirectory());
        final String targetDeployFullName = dd.getPath().getCanonicalPath();
        for (final File source : deployDir.listFiles(ff)) {

            if (this.getSymbolicLinksHandler().getSymbolicLinkTarget(source.getAbsolutePath()).equals(targetDeployFullName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getServerKind() {
        return WildflyConstants.APPLICATION_SERVER_KIND;
    }

    /**
     * Runs read-resource on the server root, with no address set, and returns its release-version.
     * A failed outcome or a connection or deployment failure surfaces as a RuntimeException.
     */
    @Override
    public String getApplicationServerVersion() {

        // The holder lets the anonymous operation pass its value back out to this method.
        final RefParmHolder result = new RefParmHolder();

        try {
            this.executeModelClientOperation(new Action.Action1<ModelControllerClient>() {

                @Override
                protected void executeImpl(final ModelControllerClient client)
                        throws Exception {
                    final ModelNode operation = new ModelNode();
                    operation.get("operation").set("read-resource");

                    ModelNode outcome = client.execute(operation);
                    if (isSuccessfulOutcome(outcome)) {
                        final ModelNode theResult = outcome.get("result");
                        result.setVal(theResult.get("release-version").asString());
                    }
                    else {
                        throw new RuntimeException("Could not obtain version");
                    }
                }
            });
        }
        catch (final IOException e) {
            OSTrace.debug("Could not obtain version", e);
            throw new RuntimeException("Could not obtain version");
        }
        catch (final DeploymentException e) {
            OSTrace.debug("Could not obtain version", e);
            throw new RuntimeException("Could not obtain version");
        }

        return (String) result.getVal();
    }

    /**
     * Uses the same root read-resource as the version query but returns product-name, mapping the
     * value "undefined" to the community product name.
     */
    @Override
    public String getApplicationServerProductName() {
        final RefParmHolder result = new RefParmHolder();
        try {

            this.executeModelClientOperation(new Action.Action1<ModelControllerClient>() {

                @Override
                protected void executeImpl(final ModelControllerClient client)
                        throws Exception {
                    final ModelNode operation = new ModelNode();
                    operation.get("operation").set("read-resource");

                    ModelNode outcome = client.execute(operation);
                    if (isSuccessfulOutcome(outcome)) {
                        final String productName = outcome.get("result").get("product-name").asString();
                        if (productName.equalsIgnoreCase("undefined")) {
                            result.setVal(WildflyConstants.PRODUCT_NAME_FOR_COMMUNITY);
                        }
                        else {
                            result.setVal(productName);
                        }
                    }
                    else {
                        throw new RuntimeException("Could not obtain product-name");
                    }
                }

            });

        }
        catch (IOException | DeploymentException ex) {
            OSTrace.debug("Could not obtain product-name", ex);
            throw new RuntimeException("Could not obtain product-name");
        }

        return (String) result.getVal();
    }

    /**
     * Asks the server for the deployment resource; any non-success outcome, such as an unknown
     * name, gives false, while connection failures still go through the retries and throw.
     */
    @Override
    public boolean isDeployed(final String artifactName)
            throws java.io.IOException, DeploymentException {

        final RefParmHolder result = new RefParmHolder();

        this.executeModelClientOperation(new Action.Action1<ModelControllerClient>() {

            @Override
            protected void executeImpl(final ModelControllerClient client)
                    throws Exception {

                final ModelNode operation = new ModelNode();
                operation.get("operation").set("read-resource");
                operation.get("address").set("deployment", artifactName);

                ModelNode outcome = client.execute(operation);
                if (isSuccessfulOutcome(outcome)) {
                    result.setVal(true);
                }
                else {
                    result.setVal(false);
                }
            }

        });

        return (Boolean) result.getVal();
    }

    /**
     * Touches the JSP files directly in the application root and every JSP under its Blocks folder
     * at any depth.
     */
    private static void touchJSPFiles(final java.io.File root) {

        innerTouchJSPFiles(root, SearchOption.TopDirectoryOnly);
        innerTouchJSPFiles(new java.io.File(root, "Blocks"), SearchOption.AllDirectories);
    }

    /**
     * A root that is missing or is not a directory is skipped; all matched files get the same
     * timestamp, taken once before the loop.
     */
    private static void innerTouchJSPFiles(final java.io.File root, final ixtazo.hubedition.util.SearchOption option) {
        if (root.isDirectory()) {

            final long nowValue = java.lang.System.currentTimeMillis();

            for (final File next : ixtazo.hubedition.util.FileUtils.getFiles(root, "*.jsp", option)) {
                next.setLastModified(nowValue);
            }
        }
    }

}
