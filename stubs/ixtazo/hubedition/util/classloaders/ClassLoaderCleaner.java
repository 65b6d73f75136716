// Stand-in for the platform that loads the connector: its class loader cleaner, which stops the
// threads that an application's class loader left behind and takes that loader off every thread.
package ixtazo.hubedition.util.classloaders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class ClassLoaderCleaner<T extends ClassLoader> implements Runnable {
    protected final T classLoaderToClean;
    private final ClassLoader classLoaderToUseForCleaning;
    protected final FieldUtils fieldUtils = new FieldUtils();

    public ClassLoaderCleaner(T classLoaderToClean, ClassLoader classLoaderToUseForCleaning) {
        this.classLoaderToClean = classLoaderToClean;
        this.classLoaderToUseForCleaning = classLoaderToUseForCleaning;
    }

    public T getClassLoaderToClean() {
        return classLoaderToClean;
    }

    protected ClassLoader getClassLoaderToUseForCleanning() {
        return classLoaderToUseForCleaning;
    }

    @Override
    public void run() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        Thread[] allVMThreads = new Thread[root.activeCount() * 2 + 16];
        root.enumerate(allVMThreads, true);

        List<Thread> threadsToKill = new ArrayList<Thread>();
        for (Thread t : allVMThreads) {
            if (t != null && t != Thread.currentThread()
                    && (isTheClassLoaderToCleanOrAChild(t.getClass().getClassLoader()) || isTheClassLoaderToCleanOrAChild(t.getContextClassLoader()))) {
                threadsToKill.add(t);
            }
        }
        clean(allVMThreads, threadsToKill);
    }

    protected void clean(Thread[] allVMThreads, Collection<Thread> threadsToKill) {
        for (Thread t : threadsToKill) {
            if (!avoidStopThread(t)) {
                try {
                    cleanThread(t);
                }
                catch (Exception e) {
                    // the next thread is still cleaned
                }
            }
        }
        for (Thread t : allVMThreads) {
            if (t != null) {
                cleanThreadContextClassLoader(t);
            }
        }
    }

    /** Shuts down the executor whose worker the thread is, else interrupts the thread. */
    protected void cleanThread(Thread t) throws Exception {
        Object target = fieldUtils.getInstanceFieldValueFromClass(t, "target", Thread.class);
        if (target != null && target.getClass().getName().equals("java.util.concurrent.ThreadPoolExecutor$Worker")) {
            ThreadPoolExecutor executor = fieldUtils.getInstanceFieldValue(target, "this$0", ThreadPoolExecutor.class);
            if (!avoidStopExecutor(executor)) {
                executor.shutdownNow();
            }
            return;
        }
        t.interrupt();
    }

    protected void cleanThreadContextClassLoader(Thread t) {
        if (isTheClassLoaderToCleanOrAChild(t.getContextClassLoader())) {
            t.setContextClassLoader(getClassLoaderToUseForCleanning());
        }
    }

    protected boolean avoidStopThread(Thread t) {
        return false;
    }

    protected boolean avoidStopExecutor(ThreadPoolExecutor executor) {
        return false;
    }

    protected boolean isTheClassLoaderToCleanOrAChild(ClassLoader cl) {
        for (ClassLoader c = cl; c != null; c = c.getParent()) {
            if (c == classLoaderToClean) {
                return true;
            }
        }
        return false;
    }
}
