/*
 * Generates the Wildfly-specific descriptors for an application and adjusts its web configuration
 * for that server. dumpConfigurationFiles fills two templates from the eSpace, parses each result
 * as XML and writes it under WEB-INF, jboss-web.xml first and then jboss-deployment-structure.xml,
 * so a failure while building the first means the second is never written. Any exception in that
 * sequence is handed to WrappedException.wrapExceptionIfNeeded. transformConfigurationFile
 * registers a memory-leak servlet context listener and a SOAP handler on the given configuration
 * file, and does so only for non-mobile builds.
 */
package ixtazo.hubedition.compiler.extensibility.wildfly;

import ixtazo.hubedition.runtimeplatform.extensibility.wildfly.WildflyWebReferenceSupport;
import ixtazo.hubedition.util.WrappedException;
import ixtazo.hubedition.util.XmlUtils;
import ixtazo.hubedition.webwidgets.extensibility.wildfly.FixMemoryLeaks;

public final class DumpWildflySpecificFilesImpl extends ixtazo.extensibility.ESpaceConfiguration {
    
    @Override
    public void dumpConfigurationFiles(final ixtazo.extensibility.model.IESpace eSpace) {
        try {
            // The template's PATH key is paired with the eSpace context root, and the filled text
            // is parsed back into a document before it is written.
            StringBuilder fileContent = ixtazo.codegeneration.templates.TemplateUtils.replace(eSpace.getConfigurationFileTemplate("jboss-web.xml"), new String[]{"PATH", eSpace.getContextRoot()});
            XmlUtils.newDocument();
            ixtazo.extensibility.model.XmlConfigurationFile xmlConfigurationFile = new ixtazo.extensibility.model.XmlConfigurationFile(new java.io.File("WEB-INF/jboss-web.xml"), XmlUtils.loadXml(fileContent.toString()));
            
            eSpace.writeNewConfigurationFile(xmlConfigurationFile);
            
            // The MODULE_CXF key is paired with a module element naming org.apache.cxf.impl, so
            // the written descriptor references that server module.
            fileContent = ixtazo.codegeneration.templates.TemplateUtils.replace(eSpace.getConfigurationFileTemplate("jboss-deployment-structure.xml"), new String[]{"MODULE_CXF", "<module name=\"org.apache.cxf.impl\"/>"});
            XmlUtils.newDocument();
            ixtazo.extensibility.model.XmlConfigurationFile jbossDeploymentStructure = new ixtazo.extensibility.model.XmlConfigurationFile(new java.io.File("WEB-INF/jboss-deployment-structure.xml"), XmlUtils.loadXml(fileContent.toString()));
            eSpace.writeNewConfigurationFile(jbossDeploymentStructure);
        }
        catch (Exception ex) {
            WrappedException.wrapExceptionIfNeeded(ex);
        }
    }

    @Override
    public void transformConfigurationFile(final ixtazo.extensibility.model.IESpace eSpace, final ixtazo.extensibility.model.XmlConfigurationFile xmlConfigurationFile, final boolean isMobile) {
        // Mobile builds skip both additions and leave the configuration file as it was.
        if (!isMobile) {
            // The listener and handler helpers come from the ESpaceConfiguration base class and
            // edit xmlConfigurationFile in place.
            this.webXmlHelper.addServletContextListener(xmlConfigurationFile, FixMemoryLeaks.class);
            this.handlerChainXmlHelper.addSoapHandler(xmlConfigurationFile, WildflyWebReferenceSupport.class);
        }
    }
}
