// Stand-in for the platform that loads the connector: its function delegates.
package ixtazo.hubedition.util.delegates;

import ixtazo.hubedition.util.WrappedException;

public final class Func {
    public abstract static class Func1<T, R> {
        @SuppressWarnings("unchecked")
        public R execute(T arg) {
            try {
                return executeImpl(arg);
            }
            catch (Exception e) {
                return (R) WrappedException.wrapExceptionIfNeeded(e);
            }
        }

        protected abstract R executeImpl(T arg) throws Exception;
    }
}
