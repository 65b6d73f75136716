package ixtazo.hubedition.runtimeplatform.extensibility.wildfly;

import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

/**
 * The SOAP handler that the compiler adds to an application's handler chain. Every message and
 * fault passes on as it is.
 */
public class WildflyWebReferenceSupport implements SOAPHandler<SOAPMessageContext>
{
  @Override
  public boolean handleMessage(SOAPMessageContext context)
  {
    return true;
  }

  @Override
  public boolean handleFault(SOAPMessageContext context)
  {
    return true;
  }

  @Override
  public void close(MessageContext context)
  {
  }

  @Override
  public Set<QName> getHeaders()
  {
    return null;
  }
}
