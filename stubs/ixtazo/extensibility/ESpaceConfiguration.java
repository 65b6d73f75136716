// Stand-in for the platform that loads the connector: the compiler's extension point for
// application-server-specific configuration files.
package ixtazo.extensibility;

import ixtazo.extensibility.model.IESpace;
import ixtazo.extensibility.model.XmlConfigurationFile;

public abstract class ESpaceConfiguration {
    protected final WebXmlHelper webXmlHelper = new WebXmlHelper();
    protected final HandlerChainXmlHelper handlerChainXmlHelper = new HandlerChainXmlHelper();

    public abstract void dumpConfigurationFiles(IESpace eSpace);

    public abstract void transformConfigurationFile(IESpace eSpace, XmlConfigurationFile xmlConfigurationFile, boolean isMobile);
}
