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
    private final WildflyDeployer deployer = new WildflyDeployer();

    @BeforeAll
    static void configure() throws Exception {
        new WildflyConfigurations().configure(null);
    }

    /** A folder under target/ holding index.jsp with the given text, and an optional WEB-INF/web.xml. */
    public static File app(String name, String page, String webXml) throws Exception {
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
        if (connection.getResponseCode() != 200) {
            return "HTTP " + connection.getResponseCode();
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    @Test
    void describesTheRunningServer() throws Exception {
        String version = Files.readString(new File(WildFlyServer.HOME, "standalone/log/server.log").toPath());
        assertEquals("Wildfly", deployer.getServerKind());
        assertTrue(version.contains(deployer.getApplicationServerProductName() + " "), version);
        assertTrue(version.contains("(WildFly Core " + deployer.getApplicationServerVersion() + ")"), version);
    }

    @Test
    void givesUpWhenNothingListensOnTheManagementPort() throws Exception {
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        System.setProperty("OSJBossDeployerRemotingPort", String.valueOf(freePort));
        try {
            DeploymentException e = assertThrows(DeploymentException.class, () -> deployer.isDeployed("App.war"));
            assertTrue(e.getMessage().startsWith("Could not connect to Wildfly"));
            assertThrows(RuntimeException.class, deployer::getApplicationServerVersion);
        }
        finally {
            System.clearProperty("OSJBossDeployerRemotingPort");
        }
    }
}
