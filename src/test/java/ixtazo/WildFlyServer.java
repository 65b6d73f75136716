/*
 * A JUnit 5 extension that makes sure a WildFly server is up before any test class that uses it,
 * and stops it after the whole run if it started it. beforeAll keeps one Running resource in the
 * root context's global store. JUnit closes store values that are CloseableResource when that root
 * context ends, and Running.close then stops the launched process tree. If something already
 * answers on the management port, the server is left alone. Otherwise standalone.sh is launched
 * and its output file is polled until the startup marker appears.
 */
package ixtazo;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ExtensionContext.Store.CloseableResource;

/** Starts WildFly from WILDFLY_HOME once for the whole test run, unless one already runs, and stops it at the end. */
public final class WildFlyServer implements BeforeAllCallback {
    public static final String HOME = System.getenv("WILDFLY_HOME");

    @Override
    public void beforeAll(ExtensionContext context) {
        // getOrComputeIfAbsent on the root store under the class key makes start run only for the
        // first test class; later classes get the same Running, so the server starts at most once
        // per run.
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(WildFlyServer.class, key -> start(), Running.class);
    }

    private static Running start() {
        // A successful connect to localhost:9999 is taken as a server already running;
        // Running(null) makes close do nothing, so a server this run did not start is never
        // stopped.
        try (Socket socket = new Socket("localhost", 9999)) {
            return new Running(null);
        }
        catch (Exception notRunning) {
            // start it below
        }
        try {
            File out = new File("target/wildfly.out");
            // Error output is merged into the same file so the poll below sees everything the
            // script prints.
            Process process = new ProcessBuilder("sh", HOME + "/bin/standalone.sh", "-Dixtazo.hubedition.JBossClassLoaderCleanerDebug=true")
                    .redirectErrorStream(true).redirectOutput(out).start();
            Running running = new Running(process);
            // Rereads the whole output file every 200 ms until it contains WFLYSRV0025, with a
            // deadline of 120 s from the launch.
            for (long end = System.currentTimeMillis() + 120_000; !Files.readString(out.toPath()).contains("WFLYSRV0025"); Thread.sleep(200)) {
                // An early exit of the script or the deadline passing both stop whatever was
                // launched before failing, so a half-started server does not linger.
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    running.close();
                    throw new IllegalStateException("WildFly did not start, see " + out);
                }
            }
            return running;
        }
        catch (Exception e) {
            // Wraps IO and interrupt exceptions unchecked, since the store's compute function
            // cannot throw checked ones.
            throw new IllegalStateException(e);
        }
    }

    private static final class Running implements CloseableResource {
        private final Process process;

        Running(Process process) {
            this.process = process;
        }

        @Override
        public void close() throws Exception {
            if (process != null) {
                // The descendants are listed before the shell is destroyed, since they are found
                // through it; destroying only the shell process could leave the server JVM it
                // started running.
                List<ProcessHandle> all = process.descendants().collect(Collectors.toList());
                all.forEach(ProcessHandle::destroy);
                process.destroy();
                for (ProcessHandle handle : all) {
                    // Waits up to 60 s per child; a child that outlives this makes get throw a
                    // TimeoutException out of close.
                    handle.onExit().get(60, TimeUnit.SECONDS);
                }
                process.waitFor(60, TimeUnit.SECONDS);
            }
        }
    }
}
