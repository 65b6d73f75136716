// Stand-in for the platform that loads the connector: a JMS message queue of the generated applications' runtime.
package ixtazo.extensibility;

public interface JmsMessageQueue {
    void send(String text);

    long getMessageCount();
}
