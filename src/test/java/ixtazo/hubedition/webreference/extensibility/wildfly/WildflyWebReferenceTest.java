/*
 * Tests two parts of the web reference support. PlatformHost.call is run against JDK HttpServer
 * echo services: a 2000 ms timeout must get the answer from an instant service, and a 500 ms
 * timeout must give up on one that waits 5 s. restoreMessageContext must install the given CXF
 * message context on the thread only when its flag is true.
 */
package ixtazo.hubedition.webreference.extensibility.wildfly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import org.apache.cxf.jaxws.context.WebServiceContextImpl;
import org.apache.cxf.jaxws.context.WrappedMessageContext;
import org.apache.cxf.message.MessageImpl;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import ixtazo.extensibility.PlatformHost;

public class WildflyWebReferenceTest {
    /** Serves PlatformHost's echo service on localhost, answering after the given delay. */
    private static HttpServer echoService(long delayMillis) throws Exception {
        // Port 0 picks a free port, which the test reads back through getAddress; a backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/echo", exchange -> {
            // Takes the text between the arg0 tags of the request so the answer echoes it back as
            // the return element.
            Matcher text = Pattern.compile("<arg0>(.*)</arg0>").matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            text.find();
            try {
                // The delay comes before any response byte is sent, so a client with a shorter
                // timeout is still waiting for the response when it gives up.
                Thread.sleep(delayMillis);
            }
            catch (InterruptedException e) {
                // An interrupted sleep ends the handler without sending an answer.
                return;
            }
            byte[] answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<e:echoResponse xmlns:e=\"http://ixtazo/echo\"><return>" + text.group(1) + "</return></e:echoResponse>"
                    + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            // The fixed length from the byte array is sent as the content length, so the body must
            // be exactly these bytes.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void aCallGivesUpAfterTheTimeoutAndSucceedsWhenTheAnswerComesSooner() throws Exception {
        HttpServer fast = echoService(0);
        HttpServer slow = echoService(5000);
        try {
            assertEquals("hello", PlatformHost.call("http://localhost:" + fast.getAddress().getPort() + "/echo", 2000, "hello"));

            long start = System.currentTimeMillis();
            WebServiceException e = assertThrows(WebServiceException.class,
                    () -> PlatformHost.call("http://localhost:" + slow.getAddress().getPort() + "/echo", 500, "hello"));
            long elapsed = System.currentTimeMillis() - start;
            Throwable cause = e;
            // Walks the cause chain for a socket timeout or a java.net.http timeout, so the test
            // holds whichever HTTP transport the call uses.
            while (cause != null && !(cause instanceof SocketTimeoutException || cause instanceof HttpTimeoutException)) {
                cause = cause.getCause();
            }
            assertTrue(cause != null, e.toString());
            // E.g. 520 ms passes: at least the timeout, and well under the service's 5000 ms
            // delay, which would show the timeout was not applied.
            assertTrue(elapsed >= 500 && elapsed < 3000, "gave up after " + elapsed + " ms");
        }
        finally {
            // stop(0) does not wait for running exchanges, so the slow handler may still be
            // sleeping when the test ends.
            fast.stop(0);
            slow.stop(0);
        }
    }

    @Test
    void restoresTheMessageContextOnlyForWebMethods() {
        // Two distinct contexts, so assertSame can tell which one is current.
        MessageContext current = new WrappedMessageContext(new MessageImpl());
        MessageContext restored = new WrappedMessageContext(new MessageImpl());
        WebServiceContextImpl.setMessageContext(current);
        try {
            new WildflyWebReference().restoreMessageContext(restored, false);
            assertSame(current, new WebServiceContextImpl().getMessageContext());
            new WildflyWebReference().restoreMessageContext(restored, true);
            assertSame(restored, new WebServiceContextImpl().getMessageContext());
        }
        finally {
            // Clears the thread's context so later tests on this thread do not see it.
            WebServiceContextImpl.clear();
        }
    }
}
