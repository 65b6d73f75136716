/*
 * Loads jndi.properties once, when the object is constructed. Each InitialContext it builds then
 * uses those same properties.
 */
package ixtazo.hubedition.runtimeplatform.extensibility.wildfly;

import java.io.InputStream;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import ixtazo.hubedition.util.WrappedException;

public final class NamingContextFactory
{
  private final Properties props = new Properties();

  public NamingContextFactory()
  {
    // The name has no leading slash, so it is resolved in this class's own package.
    try (InputStream in = NamingContextFactory.class.getResourceAsStream("jndi.properties"))
    {
      props.load(in);
    }
    catch (Exception e)
    {
      WrappedException.wrapExceptionIfNeeded(e);
    }
  }

  public InitialContext getInitialContext() throws NamingException
  {
    return new InitialContext(props);
  }
}
