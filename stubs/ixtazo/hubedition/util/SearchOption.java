// Stand-in for the platform that loads the connector: how deep FileUtils.getFiles searches.
package ixtazo.hubedition.util;

public enum SearchOption {
    TopDirectoryOnly, AllDirectories
}
