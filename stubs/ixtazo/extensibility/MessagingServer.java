// Stand-in for WildFly's old HornetQ messaging subsystem: the real HornetQ 2.4.7 JMS server with a
// Netty acceptor on localhost:5445 (HornetQ's default connector), persistence and security off,
// and the JMS queues named on its command line.
// Start: java -cp "target/classes:target/lib/*" ixtazo.extensibility.MessagingServer orders
package ixtazo.extensibility;

import java.util.HashMap;
import java.util.Map;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.core.config.Configuration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.server.HornetQServers;
import org.hornetq.jms.server.impl.JMSServerManagerImpl;

public final class MessagingServer {
    public static JMSServerManagerImpl start(String... queues) throws Exception {
        Configuration configuration = new ConfigurationImpl();
        configuration.setPersistenceEnabled(false);
        configuration.setSecurityEnabled(false);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("host", "localhost");
        params.put("port", 5445);
        configuration.getAcceptorConfigurations().add(new TransportConfiguration(NettyAcceptorFactory.class.getName(), params));
        JMSServerManagerImpl server = new JMSServerManagerImpl(HornetQServers.newHornetQServer(configuration));
        server.start();
        for (String queue : queues) {
            server.createQueue(false, queue, null, false);
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args);
        System.out.println("HornetQ listening on localhost:5445 with queues " + String.join(", ", args));
    }
}
