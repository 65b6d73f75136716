// Stand-in for the platform that loads the connector: what the configuration tool hands a
// configurator; the connector calls none of its members.
package ixtazo.extensibility;

public interface UserInteractions {
}
