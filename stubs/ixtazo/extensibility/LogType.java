// Stand-in for the platform that loads the connector: the kinds of log a message queue writes to.
package ixtazo.extensibility;

public enum LogType {
    General
}
