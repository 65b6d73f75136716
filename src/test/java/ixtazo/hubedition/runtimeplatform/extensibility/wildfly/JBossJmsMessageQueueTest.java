/*
 * Tests the queues that WildflyAsynchronousMessage hands out, against an embedded HornetQ server
 * that MessagingServer starts with a queue named "orders", without WildFly. One test sends two
 * texts, checks the count, drains them with a plain JMS consumer and sees the count drop to zero.
 * The other checks that a queue the server lacks fails quickly with the JMS cause.
 */
package ixtazo.hubedition.runtimeplatform.extensibility.wildfly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.InvalidDestinationException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.hornetq.jms.server.impl.JMSServerManagerImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ixtazo.extensibility.JmsMessageQueue;
import ixtazo.extensibility.LogType;
import ixtazo.extensibility.MessagingServer;
import ixtazo.hubedition.util.WrappedException;
import ixtazo.hubedition.utils.HornetQUtils;

public class JBossJmsMessageQueueTest {
    private static JMSServerManagerImpl server;

    @BeforeAll
    static void startHornetQ() throws Exception {
        // One server for both tests, started before the first and stopped after the last.
        server = MessagingServer.start("orders");
    }

    @AfterAll
    static void stopHornetQ() throws Exception {
        server.stop();
    }

    @Test
    void sendsMessagesToTheHornetQQueueAndCountsThem() throws Exception {
        // "queue/orders" names the same queue that the consumer below reaches through
        // HornetQUtils.getQueue("orders").
        JmsMessageQueue queue = new WildflyAsynchronousMessage().getMessageQueue("queue/orders", LogType.General, false);
        queue.send("a");
        queue.send("b");
        assertEquals(2, queue.getMessageCount());

        List<String> received = new ArrayList<String>();
        try (Connection connection = HornetQUtils.getConnectionFactory().createConnection()) {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(HornetQUtils.getQueue("orders"));
            // JMS delivers nothing to a consumer until the connection is started.
            connection.start();
            // Each receive waits up to 2 s, and null ends the loop, so draining takes at least 2 s
            // after the last message; the expected order a, b follows the send order.
            for (TextMessage message; (message = (TextMessage) consumer.receive(2000)) != null;) {
                received.add(message.getText());
            }
        }
        assertEquals(List.of("a", "b"), received);
        // Received messages were acknowledged automatically, so the queue's count is now 0.
        assertEquals(0, queue.getMessageCount());
    }

    @Test
    void aQueueThatTheServerLacksFailsAtOnce() {
        JmsMessageQueue queue = new WildflyAsynchronousMessage().getMessageQueue("queue/missing", LogType.General, false);
        // assertTimeoutPreemptively runs the send in another thread and aborts it after 20 s, so a
        // send that retries or hangs fails the test instead of blocking the run.
        WrappedException e = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(WrappedException.class, () -> queue.send("lost")));
        assertInstanceOf(InvalidDestinationException.class, e.getCause());
    }
}
