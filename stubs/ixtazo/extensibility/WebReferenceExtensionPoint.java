// Stand-in for the platform that loads the connector: the runtime's extension point for SOAP web references.
package ixtazo.extensibility;

import javax.xml.ws.handler.MessageContext;

public abstract class WebReferenceExtensionPoint {
    public abstract void setTimeout(Object port, int requestTimeoutInMillis);

    public abstract void restoreMessageContext(MessageContext messageContext, boolean wasViaWebMethod);
}
