// Stand-in for the platform that loads the connector: its trace, lines on standard error.
package ixtazo.runtimecommon;

public final class OSTrace {
    public static void debug(String message) {
        System.err.println("[DEBUG] " + message);
    }

    public static void debug(String message, Throwable t) {
        System.err.println("[DEBUG] " + message + ": " + t);
    }

    public static void info(String message, Throwable t) {
        System.err.println("[INFO] " + message + ": " + t);
    }
}
