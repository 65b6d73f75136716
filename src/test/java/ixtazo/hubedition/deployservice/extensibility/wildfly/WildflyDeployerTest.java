/*
 * Integration tests for WildflyDeployer against the WildFly started by WildFlyServer, plus the app
 * and get helpers that DumpWildflySpecificFilesImplTest also uses. Deploying links <name>.war in
 * standalone/deployments to the application folder. The tests check that link, the page served on
 * port 8080, redeploy, undeploy, presence checks, an unreachable management port and a refused
 * deploy. configure runs once before all tests so the deploy folder setting exists. Tests that
 * deploy undeploy in finally, since every test class shares one server.
 */
package ixtazo.hubedition.deployservice.extensibility.wildfly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import ixtazo.WildFlyServer;
import ixtazo.extensibility.DeploymentDescription;
import ixtazo.extensibility.PlatformHost;
import ixtazo.extensibility.exceptions.DeploymentException;
import ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConfigurations;
import ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConstants;

@ExtendWith(WildFlyServer.class)
public class WildflyDeployerTest {
    /**
     * JUnit's default lifecycle makes a new test instance, and so a new deployer, for each test
     * method.
     */
    private final WildflyDeployer deployer = new WildflyDeployer();

    @BeforeAll
    static void configure() throws Exception {
        // The setting goes to the properties file behind Configurations, so deployers created
        // later read it too.
        new WildflyConfigurations().configure(null);
    }

    /** A folder under target/ holding index.jsp with the given text, and an optional WEB-INF/web.xml. */
    public static File app(String name, String page, String webXml) throws Exception {
        // The folder lives under target/apps and is not cleared first; calling app again with the
        // same name overwrites index.jsp in place, which the redeploy test relies on.
        File folder = new File("target/apps/" + name);
        new File(folder, "WEB-INF").mkdirs();
        Files.writeString(new File(folder, "index.jsp").toPath(), page);
        if (webXml != null) {
            Files.writeString(new File(folder, "WEB-INF/web.xml").toPath(), webXml);
        }
        return folder;
    }

    public static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A non-200 code is turned into the text "HTTP <code>" so tests can assert on it, e.g.
        // "HTTP 404"; for codes of 400 and up, getInputStream would throw instead.
        if (connection.getResponseCode() != 200) {
            return "HTTP " + connection.getResponseCode();
        }
        // The body is trimmed so whitespace around the JSP output does not affect comparisons.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    @Test
    void describesTheRunningServer() throws Exception {
        // Reads the log the running server wrote at startup; it must contain the product name
        // followed by a space and "(WildFly Core <version>)" as the deployer reports them.
        String version = Files.readString(new File(WildFlyServer.HOME, "standalone/log/server.log").toPath());
        assertEquals("Wildfly", deployer.getServerKind());
        assertTrue(version.contains(deployer.getApplicationServerProductName() + " "), version);
        assertTrue(version.contains("(WildFly Core " + deployer.getApplicationServerVersion() + ")"), version);
    }

    @Test
    void givesUpWhenNothingListensOnTheManagementPort() throws Exception {
        int freePort;
        // Binding port 0 lets the system choose a free port; the socket is closed at once, so
        // nothing listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // The deployer takes its management port from this system property; it is cleared in
        // finally so the other tests use the default port again.
        System.setProperty("OSJBossDeployerRemotingPort", String.valueOf(freePort));
        try {
            DeploymentException e = assertThrows(DeploymentException.class, () -> deployer.isDeployed("App.war"));
            assertTrue(e.getMessage().startsWith("Could not connect to Wildfly"));
            // getApplicationServerVersion declares no checked exception, so the failed connection
            // surfaces as a RuntimeException.
            assertThrows(RuntimeException.class, deployer::getApplicationServerVersion);
        }
        finally {
            System.clearProperty("OSJBossDeployerRemotingPort");
        }
    }

    @Test
    void configuresTheDeployFolderFromWildflyHome() throws Exception {
        WildflyConfigurations configurations = new WildflyConfigurations();
        configurations.configureWithDefaultValues();
        // With default values the deploy folder is an empty string; configure(null) then sets it
        // to the canonical path of WILDFLY_HOME/standalone/deployments.
        assertEquals("", configurations.getConfigurations().get(WildflyConstants.DEPLOY_DIR_PARAMETER));
        configurations.configure(null);
        assertEquals(new File(WildFlyServer.HOME, "standalone/deployments").getCanonicalPath(),
                configurations.getConfigurations().get(WildflyConstants.DEPLOY_DIR_PARAMETER));

        // Runs PlatformHost's main with "configure" in a child JVM with the same class path,
        // because only a new process can have WILDFLY_HOME removed from its environment; it must
        // exit with 1 and print the IllegalStateException.
        ProcessBuilder withoutHome = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), PlatformHost.class.getName(), "configure");
        withoutHome.environment().remove("WILDFLY_HOME");
        Process process = withoutHome.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(1, process.waitFor());
        assertTrue(output.contains("IllegalStateException: Environment variable WILDFLY_HOME is not defined."), output);
    }

    @Test
    void deploysAndRedeploysAnApplication() throws Exception {
        File folder = app("Deployed", "Hello <%= 6 * 7 %>", null);
        DeploymentDescription dd = new DeploymentDescription("Deployed", folder);
        deployer.deploy(dd);
        try {
            File link = new File(WildFlyServer.HOME, "standalone/deployments/Deployed.war");
            // The link's target must equal the folder's canonical path, so the folder is linked
            // rather than copied.
            assertEquals(folder.getCanonicalPath(), Files.readSymbolicLink(link.toPath()).toString());
            assertEquals("Hello 42", get("http://localhost:8080/Deployed/index.jsp"));

            // Rewriting the same folder and deploying again must serve the new text, so deploy on
            // an existing app makes the server take up changed content.
            app("Deployed", "Changed <%= 6 * 7 %>", null);
            deployer.deploy(dd);
            assertEquals("Changed 42", get("http://localhost:8080/Deployed/index.jsp"));
        }
        finally {
            deployer.undeploy(dd);
        }
    }

    @Test
    void undeploysAnApplicationAndDeletesItsLink() throws Exception {
        DeploymentDescription dd = new DeploymentDescription("Undeployed", app("Undeployed", "Here", null));
        deployer.deploy(dd);
        deployer.undeploy(dd);
        assertFalse(deployer.isDeployed("Undeployed.war"));
        // NOFOLLOW_LINKS tests for the link itself, so even a link whose target still exists
        // counts as left behind.
        assertFalse(Files.exists(new File(WildFlyServer.HOME, "standalone/deployments/Undeployed.war").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        assertEquals("HTTP 404", get("http://localhost:8080/Undeployed/index.jsp"));
    }

    @Test
    void tellsWhetherAnApplicationIsThere() throws Exception {
        File folder = app("Present", "Here", null);
        DeploymentDescription dd = new DeploymentDescription("Present", folder);
        deployer.deploy(dd);
        try {
            assertTrue(deployer.existsInApplicationServer(dd));
            assertTrue(deployer.isDeployed("Present.war"));
            // Same name but a different folder gives false, so existsInApplicationServer depends
            // on the folder and not only on the name.
            assertFalse(deployer.existsInApplicationServer(new DeploymentDescription("Present", app("Elsewhere", "Here", null))));
            assertFalse(deployer.isDeployed("Absent.war"));
        }
        finally {
            deployer.undeploy(dd);
        }
        assertFalse(deployer.existsInApplicationServer(dd));
    }

    @Test
    void aRefusedDeployCarriesTheEndOfTheServerLog() throws Exception {
        // "<web-app><broken" is malformed, so the server refuses it; the message must name the
        // war, and the extra info must carry server log lines with WFLYUT0027 and the web.xml
        // path.
        DeploymentDescription dd = new DeploymentDescription("Refused", app("Refused", "Here", "<web-app><broken"));
        DeploymentException e = assertThrows(DeploymentException.class, () -> deployer.deploy(dd));
        assertTrue(e.getMessage().contains("Refused.war"), e.getMessage());
        assertTrue(e.getExtraInfo().contains("WFLYUT0027") && e.getExtraInfo().contains("Refused.war/WEB-INF/web.xml"), e.getExtraInfo());
        assertFalse(deployer.isDeployed("Refused.war"));
        try {
            deployer.undeploy(dd);
        }
        catch (DeploymentException notDeployed) {
            // WildFly 26 words "not deployed" with another code than the one the connector knows
        }
        // File.exists follows links and the application folder still exists, so false here means
        // the link in the deployments folder was removed.
        assertFalse(new File(WildFlyServer.HOME, "standalone/deployments/Refused.war").exists());
    }
}
