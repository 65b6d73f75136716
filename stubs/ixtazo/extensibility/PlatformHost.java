// Stand-in for the platform that loads the connector: one command per job, each creating the real
// connector class and calling it, printing what comes back.
// Start: java -cp "target/classes:target/lib/*" ixtazo.extensibility.PlatformHost <command> [args]
package ixtazo.extensibility;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.jws.WebService;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;

import ixtazo.extensibility.model.IESpace;
import ixtazo.extensibility.model.XmlConfigurationFile;
import ixtazo.hubedition.compiler.extensibility.wildfly.DumpWildflySpecificFilesImpl;
import ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConfigurations;
import ixtazo.hubedition.configurationtool.extensibility.wildfly.WildflyConstants;
import ixtazo.hubedition.deployservice.extensibility.wildfly.WildflyDeployer;
import ixtazo.hubedition.runtimeplatform.extensibility.wildfly.NamingContextFactory;
import ixtazo.hubedition.runtimeplatform.extensibility.wildfly.WildflyAsynchronousMessage;
import ixtazo.hubedition.util.XmlUtils;
import ixtazo.hubedition.webreference.extensibility.wildfly.WildflyWebReference;

public final class PlatformHost {
    /** The echo service that the call command talks to. */
    @WebService(targetNamespace = "http://ixtazo/echo")
    public interface Echo {
        String echo(String text);
    }

    public static void main(String[] args) throws Exception {
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (args[0]) {
        case "configure":
            WildflyConfigurations configurator = new WildflyConfigurations();
            configurator.configure(new UserInteractions() {
            });
            System.out.println(configurator.getConfigurations().get(WildflyConstants.DEPLOY_DIR_PARAMETER));
            break;
        case "configure-defaults":
            WildflyConfigurations defaults = new WildflyConfigurations();
            defaults.configureWithDefaultValues();
            System.out.println("'" + defaults.getConfigurations().get(WildflyConstants.DEPLOY_DIR_PARAMETER) + "'");
            break;
        case "compile":
            compile(new File(rest[0]), rest[1], rest.length > 2 && rest[2].equals("mobile"));
            System.out.println("compiled " + rest[0]);
            break;
        case "deploy":
            new WildflyDeployer().deploy(new DeploymentDescription(rest[0], new File(rest[1])));
            System.out.println("deployed " + rest[0]);
            break;
        case "undeploy":
            new WildflyDeployer().undeploy(new DeploymentDescription(rest[0], new File(rest[1])));
            System.out.println("undeployed " + rest[0]);
            break;
        case "exists":
            System.out.println(new WildflyDeployer().existsInApplicationServer(new DeploymentDescription(rest[0], new File(rest[1]))));
            break;
        case "is-deployed":
            System.out.println(new WildflyDeployer().isDeployed(rest[0]));
            break;
        case "server":
            WildflyDeployer deployer = new WildflyDeployer();
            System.out.println(deployer.getServerKind());
            System.out.println(deployer.getApplicationServerVersion());
            System.out.println(deployer.getApplicationServerProductName());
            break;
        case "enqueue":
            JmsMessageQueue queue = new WildflyAsynchronousMessage().getMessageQueue(rest[0], LogType.General, false);
            for (String text : Arrays.copyOfRange(rest, 1, rest.length)) {
                queue.send(text);
            }
            System.out.println(queue.getMessageCount());
            break;
        case "count":
            System.out.println(new WildflyAsynchronousMessage().getMessageQueue(rest[0], LogType.General, false).getMessageCount());
            break;
        case "lookup":
            System.out.println(new NamingContextFactory().getInitialContext().lookup(rest[0]));
            break;
        case "call":
            System.out.println(call(rest[0], Integer.parseInt(rest[1]), rest[2]));
            break;
        default:
            throw new IllegalArgumentException("Unknown command " + args[0]);
        }
    }

    /** Writes the WildFly descriptors, then transforms web.xml and the handler chain files in WEB-INF. */
    public static void compile(File folder, String contextRoot, boolean mobile) throws Exception {
        IESpace eSpace = new IESpace(folder, contextRoot);
        DumpWildflySpecificFilesImpl compiler = new DumpWildflySpecificFilesImpl();
        compiler.dumpConfigurationFiles(eSpace);
        File[] xmlFiles = new File(folder, "WEB-INF").listFiles((dir, name) -> name.endsWith(".xml"));
        for (File xml : xmlFiles) {
            XmlConfigurationFile file = new XmlConfigurationFile(new File("WEB-INF", xml.getName()), XmlUtils.loadXml(Files.readString(xml.toPath())));
            String root = file.getDocument().getDocumentElement().getLocalName();
            if (root.equals("web-app") || root.equals("handler-chains")) {
                compiler.transformConfigurationFile(eSpace, file, mobile);
                eSpace.writeNewConfigurationFile(file);
            }
        }
    }

    /** One call through a CXF JAX-WS port of the echo service, its timeout set by the connector. */
    public static String call(String endpoint, int timeoutMillis, String text) {
        JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
        factory.setServiceClass(Echo.class);
        factory.setAddress(endpoint);
        Echo port = (Echo) factory.create();
        new WildflyWebReference().setTimeout(port, timeoutMillis);
        return port.echo(text);
    }
}
