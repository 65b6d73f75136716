package ixtazo.hubedition.webwidgets.extensibility.wildfly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.ServletContextListener;

import org.junit.jupiter.api.Test;

public class FixMemoryLeaksTest {
    /**
     * Loaded by the test's class loader; each thread sees only the value it set itself.
     */
    private static final ThreadLocal<Object> LOCAL = new ThreadLocal<Object>();

    /** A thread that parks until released; it records whether it was interrupted. */
    private static Thread parked(ClassLoader contextClassLoader, CountDownLatch release, AtomicBoolean interrupted, Runnable before, Runnable after) {
        Thread thread = new Thread(() -> {
            before.run();
            try {
                release.await();
            }
            catch (InterruptedException e) {
                interrupted.set(true);
            }
            after.run();
        });
        thread.setContextClassLoader(contextClassLoader);
        thread.start();
        return thread;
    }

    @Test
    void contextDestroyedCleansTheApplicationsClassLoaderOnly() throws Exception {
        URL[] urls = { FixMemoryLeaks.class.getProtectionDomain().getCodeSource().getLocation(),
                ServletContextListener.class.getProtectionDomain().getCodeSource().getLocation() };
        URLClassLoader application = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
        // Created through the application loader, so the object's class belongs to that loader;
        // the String in the other thread comes from the bootstrap loader instead.
        Object applicationValue = application.loadClass("ixtazo.hubedition.util.RefParmHolder").getDeclaredConstructor().newInstance();
        ClassLoader other = FixMemoryLeaksTest.class.getClassLoader();

        CountDownLatch release = new CountDownLatch(1);
        // Waits for both value-setting threads; the application thread has an empty before step
        // and is not counted.
        CountDownLatch started = new CountDownLatch(2);
        AtomicReference<Object> applicationValueAfter = new AtomicReference<Object>();
        AtomicReference<Object> otherValueAfter = new AtomicReference<Object>();
        AtomicBoolean holderInterrupted = new AtomicBoolean();
        // The holder's context loader is the test's own, so only the value in its ThreadLocal ties
        // it to the application; the cleanup must remove that value but neither interrupt it nor
        // change its loader.
        Thread holder = parked(other, release, holderInterrupted, () -> {
            LOCAL.set(applicationValue);
            started.countDown();
        }, () -> applicationValueAfter.set(LOCAL.get()));
        Thread otherHolder = parked(other, release, new AtomicBoolean(), () -> {
            LOCAL.set("other");
            started.countDown();
        }, () -> otherValueAfter.set(LOCAL.get()));
        AtomicBoolean applicationThreadInterrupted = new AtomicBoolean();
        // Expected to be interrupted and to end with the application loader's parent as its
        // context loader.
        Thread applicationThread = parked(application, release, applicationThreadInterrupted, () -> { }, () -> { });
        ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task);
            worker.setContextClassLoader(application);
            return worker;
        });
        // Running one task makes the executor create its worker, so the worker exists before the
        // cleanup, which must leave the executor shut down.
        executor.submit(() -> { }).get();
        Thread hook = new Thread(() -> { });
        hook.setContextClassLoader(application);
        // The hook is only registered, never run; it is removed after the checks so it does not
        // run when the JVM exits, and its context loader must be replaced by the application
        // loader's parent.
        Runtime.getRuntime().addShutdownHook(hook);
        started.await();

        Class<?> listener = application.loadClass(FixMemoryLeaks.class.getName());
        // The listener class must be a separate copy, loaded through the application loader, so
        // the call runs in that loader's copy of the class.
        assertFalse(listener == FixMemoryLeaks.class);
        listener.getMethod("contextDestroyed", application.loadClass("javax.servlet.ServletContextEvent"))
                .invoke(listener.getDeclaredConstructor().newInstance(), (Object) null);
        // Released only after the cleanup, so each after step reads LOCAL as the cleanup left it.
        release.countDown();
        for (Thread t : new Thread[] { holder, otherHolder, applicationThread }) {
            // Each join waits at most 10 s, so a thread that never finishes cannot hang the test.
            t.join(10000);
        }
        Runtime.getRuntime().removeShutdownHook(hook);

        assertNull(applicationValueAfter.get());
        assertEquals("other", otherValueAfter.get());
        assertFalse(holderInterrupted.get());
        assertSame(other, holder.getContextClassLoader());
        assertTrue(applicationThreadInterrupted.get());
        // application.getParent() is the platform class loader given to the constructor above.
        assertSame(application.getParent(), applicationThread.getContextClassLoader());
        assertSame(application.getParent(), hook.getContextClassLoader());
        assertTrue(executor.isShutdown());
    }
}
