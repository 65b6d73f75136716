// Stand-in for the platform that loads the connector: its action delegates.
package ixtazo.hubedition.util.delegates;

import ixtazo.hubedition.util.WrappedException;

public final class Action {
    public abstract static class Action1<T> {
        public void execute(T arg) {
            try {
                executeImpl(arg);
            }
            catch (Exception e) {
                WrappedException.wrapExceptionIfNeeded(e);
            }
        }

        protected abstract void executeImpl(T arg) throws Exception;
    }
}
