/*
 * Tests the compile step that PlatformHost.compile runs on an application folder, and then serving
 * the result on WildFly. Compiling writes jboss-web.xml with the given context root and a
 * jboss-deployment-structure.xml whose first module is the CXF implementation. A root that breaks
 * the XML makes the compile fail without leaving jboss-web.xml. Outside mobile mode, a listener is
 * added to web.xml and a handler to the handler chain file, and other XML files are left
 * unchanged. Application folders come from WildflyDeployerTest.app, and the server from
 * WildFlyServer.
 */
package ixtazo.hubedition.compiler.extensibility.wildfly;

import static ixtazo.hubedition.deployservice.extensibility.wildfly.WildflyDeployerTest.app;
import static ixtazo.hubedition.deployservice.extensibility.wildfly.WildflyDeployerTest.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import ixtazo.WildFlyServer;
import ixtazo.extensibility.DeploymentDescription;
import ixtazo.extensibility.PlatformHost;
import ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConfigurations;
import ixtazo.hubedition.deployservice.extensibility.wildfly.WildflyDeployer;
import ixtazo.hubedition.util.WrappedException;
import ixtazo.hubedition.util.XmlUtils;

@ExtendWith(WildFlyServer.class)
public class DumpWildflySpecificFilesImplTest {
    /**
     * The display-name is there so the test can check that existing web.xml content survives the
     * rewrite; HANDLERS has an empty handler-chain for the handler to be added to.
     */
    private static final String WEB_XML = "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\"><display-name>Shop</display-name></web-app>";
    private static final String HANDLERS = "<handler-chains xmlns=\"http://java.sun.com/xml/ns/javaee\"><handler-chain/></handler-chains>";

    private static Document load(File folder, String file) throws Exception {
        return XmlUtils.loadXml(Files.readString(new File(folder, "WEB-INF/" + file).toPath()));
    }

    /**
     * Matches the element in any namespace through the "*" wildcard and returns the first match's
     * text, or null when there is none, which is what the mobile case expects.
     */
    private static String text(Document document, String element) {
        NodeList found = document.getElementsByTagNameNS("*", element);
        return found.getLength() == 0 ? null : found.item(0).getTextContent();
    }

    @Test
    void writesDescriptorsThatWildflyServesTheContextRootFrom() throws Exception {
        // The page holds a JSP expression, so the body "Shop 42" shows the server compiled the JSP
        // rather than serving the file as text.
        File folder = app("Descriptors", "Shop <%= 6 * 7 %>", null);
        PlatformHost.compile(folder, "/shop", false);
        assertEquals("/shop", text(load(folder, "jboss-web.xml"), "context-root"));
        Document structure = load(folder, "jboss-deployment-structure.xml");
        assertEquals("org.apache.cxf.impl", structure.getElementsByTagName("module").item(0).getAttributes().getNamedItem("name").getNodeValue());

        // Writes the deploy folder setting from WILDFLY_HOME, which WildflyDeployer needs before
        // deploy.
        new WildflyConfigurations().configure(null);
        WildflyDeployer deployer = new WildflyDeployer();
        DeploymentDescription dd = new DeploymentDescription("Descriptors", folder);
        deployer.deploy(dd);
        try {
            assertEquals("Shop 42", get("http://localhost:8080/shop/index.jsp"));
        }
        finally {
            // Undeploying in finally keeps a failed assertion from leaving the app on the server
            // that other tests share.
            deployer.undeploy(dd);
        }
    }

    @Test
    void failsWhenADescriptorDoesNotParse() throws Exception {
        File folder = app("Unparsed", "Here", null);
        // The "<" in the context root makes the generated descriptor unparseable, so the compile
        // must throw and no jboss-web.xml may be left behind.
        assertThrows(WrappedException.class, () -> PlatformHost.compile(folder, "/a<b", false));
        assertFalse(new File(folder, "WEB-INF/jboss-web.xml").exists());
    }

    @Test
    void addsTheListenerAndTheHandlerExceptForMobile() throws Exception {
        // Each mode gets its own folder, "Transformedfalse" and "Transformedtrue", so one run's
        // output cannot satisfy the other's assertions.
        for (boolean mobile : new boolean[] { false, true }) {
            File folder = app("Transformed" + mobile, "Here", WEB_XML);
            Files.writeString(new File(folder, "WEB-INF/handlers.xml").toPath(), HANDLERS);
            // other.xml contains a listener element but must come back byte for byte, so the
            // compile does not rewrite every XML file under WEB-INF.
            Files.writeString(new File(folder, "WEB-INF/other.xml").toPath(), "<other><listener/></other>");
            PlatformHost.compile(folder, "/shop", mobile);

            String listener = text(load(folder, "web.xml"), "listener-class");
            String handler = text(load(folder, "handlers.xml"), "handler-class");
            // In mobile mode text returns null because no listener-class element exists at all,
            // not an empty one.
            assertEquals(mobile ? null : "ixtazo.hubedition.webwidgets.extensibility.wildfly.FixMemoryLeaks", listener);
            assertEquals(mobile ? null : "ixtazo.hubedition.runtimeplatform.extensibility.wildfly.WildflyWebReferenceSupport", handler);
            assertEquals("Shop", text(load(folder, "web.xml"), "display-name"));
            assertEquals("<other><listener/></other>", Files.readString(new File(folder, "WEB-INF/other.xml").toPath()));
        }
    }
}
