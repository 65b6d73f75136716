// Stand-in for the platform that loads the connector: its thread helpers.
package ixtazo.hubedition.util;

public final class ThreadUtils {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
