// Stand-in for the platform that loads the connector: the runtime's JMS client, which sends text
// messages through the naming context, connection factory and queue that a connector gives.
package ixtazo.extensibility;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

import ixtazo.hubedition.util.WrappedException;

public abstract class MessageQueueClient implements JmsMessageQueue {
    protected MessageQueueClient(String name, LogType logType, Configurations configurations, boolean log) {
    }

    protected abstract Context getNamingContext() throws NamingException;

    protected abstract ConnectionFactory getConnectionFactory(Context context) throws NamingException;

    protected abstract Queue getQueue(Context context) throws NamingException;

    public void send(String text) {
        try {
            Context context = getNamingContext();
            try (Connection connection = getConnectionFactory(context).createConnection()) {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createProducer(getQueue(context)).send(session.createTextMessage(text));
            }
        }
        catch (Exception e) {
            WrappedException.wrapExceptionIfNeeded(e);
        }
    }
}
