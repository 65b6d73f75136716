/*
 * Hooks for JAX-WS on Apache CXF. setTimeout applies one timeout to both connecting and receiving
 * on a client port's HTTP conduit. restoreMessageContext puts a saved message context back onto
 * the CXF service context.
 */
package ixtazo.hubedition.webreference.extensibility.wildfly;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.context.WebServiceContextImpl;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

import ixtazo.extensibility.WebReferenceExtensionPoint;

public class WildflyWebReference extends WebReferenceExtensionPoint
{
   public void setTimeout(Object port, int requestTimeoutInMillis)
   {
      // The port must be a CXF proxy whose invocation handler is a ClientProxy, or this cast
      // throws ClassCastException.
      ClientProxy clientProxy = (ClientProxy)Proxy.getInvocationHandler(port);
      Client client = clientProxy.getClient();

      if (client != null)
      {
         HTTPConduit httpConduit = (HTTPConduit)client.getConduit();

         // A fresh policy replaces the conduit's client settings, and turning chunking off means
         // request bodies are not sent with chunked encoding.
         HTTPClientPolicy policy = new HTTPClientPolicy();
         policy.setConnectionTimeout(requestTimeoutInMillis);
         policy.setReceiveTimeout(requestTimeoutInMillis);
         policy.setAllowChunking(false);

         httpConduit.setClient(policy);
      }

      // The request context entry is set even when there is no client to configure.
      Map<String,Object> ctx = ((BindingProvider)clientProxy).getRequestContext();
      ctx.put( "set-jaxb-validation-event-handler", false );
   }

   public void restoreMessageContext(MessageContext messageContext, boolean wasViaWebMethod)
   {
      // The context is restored only for calls that came through a web method; otherwise it is
      // left untouched.
      if (wasViaWebMethod)
      {
         WebServiceContextImpl.setMessageContext(messageContext);
      }
   }
}
