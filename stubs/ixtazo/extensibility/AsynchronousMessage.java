// Stand-in for the platform that loads the connector: the runtime's extension point for asynchronous messages.
package ixtazo.extensibility;

public abstract class AsynchronousMessage {
    private final Configurations configurations = new Configurations();

    public Configurations getConfigurations() {
        return configurations;
    }

    public abstract JmsMessageQueue getMessageQueue(String jndiQueueName, LogType logType, boolean log);
}
