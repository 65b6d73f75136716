/*
 * Supplies AsynchronousMessage with its queue. Each call builds a new JBossJmsMessageQueue from
 * the JNDI name and this object's configurations.
 */
package ixtazo.hubedition.runtimeplatform.extensibility.wildfly;

import ixtazo.extensibility.AsynchronousMessage;
import ixtazo.extensibility.JmsMessageQueue;
import ixtazo.extensibility.LogType;

public class WildflyAsynchronousMessage extends AsynchronousMessage
{
  @Override
  public JmsMessageQueue getMessageQueue(String jndiQueueName, LogType logtype, boolean log)
  {
    return new JBossJmsMessageQueue(jndiQueueName, logtype, getConfigurations(), log);
  }
}
