/*
 * Runs JBossClassLoaderCleaner when the web application's context is destroyed. Initialization
 * does nothing, and a LinkageError from the cleaner is swallowed so shutdown continues.
 */
package ixtazo.hubedition.webwidgets.extensibility.wildfly;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public final class FixMemoryLeaks implements ServletContextListener
{

  @Override
  public void contextInitialized(ServletContextEvent sce)
  {
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce)
  {
    try
    {
      new JBossClassLoaderCleaner().run();
    }
    catch (LinkageError e)
    {
      // Ignore classloader errors
    }
  }

}
