package ixtazo.hubedition.utils;

import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueRequestor;
import javax.jms.QueueSession;
import javax.jms.Session;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.api.jms.management.JMSManagementHelper;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.jms.client.HornetQConnectionFactory;

public class HornetQUtils
{
  /**
   * Each call makes a new factory without HA, using a Netty connector with default settings;
   * nothing is cached.
   */
  public static synchronized ConnectionFactory getConnectionFactory()
  {
    TransportConfiguration connectorConfig = new TransportConfiguration(NettyConnectorFactory.class.getName());
    return HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF, connectorConfig);
  }

  public static Queue getQueue(String queueName)
  {
    return HornetQJMSClient.createQueue(queueName);
  }

  public static long getMessageCount(String queueName) throws Exception
  {
    QueueConnection connection = null;
    QueueSession session = null;
    ConnectionFactory factory = null;
    try
    {
      // The cast relies on the CF factory type also implementing QueueConnectionFactory.
      factory = HornetQUtils.getConnectionFactory();
      connection = ((QueueConnectionFactory)factory).createQueueConnection();
      session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

      // Create a Queue for ManagementHelper to send management messages
      Queue managementQueue = HornetQJMSClient.createQueue("hornetq.management");

      // Create a requestor to send messages and receive response
      QueueRequestor requestor = new QueueRequestor(session, managementQueue);

      // Start the connection to receive messages from requestor.
      connection.start();

      // Create the message you will send to ask the server for the attributes
      Message message = session.createMessage();
      // The server addresses JMS queues as "jms.queue.<name>", so "orders" asks for the
      // messageCount of "jms.queue.orders".
      JMSManagementHelper.putAttribute(message, "jms.queue." + queueName, "messageCount");

      // Use the requestor to send the request and wait for the reply
      Message reply = requestor.request(message);

      // Use the helper to retrieve from the reply message the resulting attribute
      int count = (Integer)JMSManagementHelper.getResult(reply);

      // The reply carries an Integer, which widens to long on return.
      return count;

    }
    finally
    {
      // The session closes before its connection, and the connection before the factory made
      // for this call. Each may still be null if creating it threw, so each is checked.
      if (session != null)
      {
        session.close();
      }
      if (connection != null)
      {
        connection.close();
      }
      if (factory != null)
      {
        ((HornetQConnectionFactory)factory).close();
      }
    }
  }
}
