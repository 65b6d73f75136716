/*
 * Adapts the MessageQueueClient hooks to HornetQ. The connection factory, the queue and the
 * message count all come from HornetQUtils, keyed by the last path segment of the given name, so
 * no naming context is looked up.
 */
package ixtazo.hubedition.runtimeplatform.extensibility.wildfly;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.NamingException;

import ixtazo.extensibility.Configurations;
import ixtazo.extensibility.LogType;
import ixtazo.extensibility.MessageQueueClient;
import ixtazo.hubedition.util.WrappedException;
import ixtazo.hubedition.utils.HornetQUtils;

public final class JBossJmsMessageQueue extends MessageQueueClient
{
  private String queueName;

  public JBossJmsMessageQueue(String name, LogType logType, Configurations configurations, boolean log)
  {
    super(name, logType, configurations, log);
    // Keeps only the text after the last slash, so "queue/orders" becomes "orders". A name with no
    // slash gives lastIndexOf -1, so the start is 0 and the whole name is kept.
    this.queueName = name.substring(name.lastIndexOf("/") + 1, name.length());
  }

  @Override
  protected Context getNamingContext() throws NamingException
  {
    // No JNDI lookup is made here, and both overrides below ignore the context they are passed.
    return null;
  }

  @Override
  protected synchronized ConnectionFactory getConnectionFactory(Context context) throws NamingException
  {
    return HornetQUtils.getConnectionFactory();
  }

  @Override
  protected Queue getQueue(Context context) throws NamingException
  {
    return HornetQUtils.getQueue(queueName);
  }

  @Override
  public long getMessageCount()
  {
    try
    {
      return HornetQUtils.getMessageCount(queueName);
    }
    catch (Exception e)
    {
      return (Long) WrappedException.wrapExceptionIfNeeded(e);
    }
  }
}
