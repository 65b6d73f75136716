// Stand-in for the platform that loads the connector: its string helpers.
package ixtazo.hubedition.util;

public final class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
