// Stand-in for the platform that loads the connector: an unchecked wrapper of checked exceptions.
package ixtazo.hubedition.util;

public class WrappedException extends RuntimeException {
    public WrappedException(Throwable cause) {
        super(cause);
    }

    /** Never returns: throws a RuntimeException as it is and a checked one wrapped. */
    public static Object wrapExceptionIfNeeded(Exception e) {
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new WrappedException(e);
    }

    public static Exception unwrapExceptionIfNeeded(Exception e) {
        if (e instanceof WrappedException && e.getCause() instanceof Exception) {
            return (Exception) e.getCause();
        }
        return e;
    }
}
