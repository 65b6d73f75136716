// Stand-in for the platform that loads the connector: the runtime's logger, which writes log lines
// on a background thread.
package ixtazo.hubedition.runtimeplatform.log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LoggerAsynchronous {
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private final Thread writer = new Thread(() -> {
        try {
            while (true) {
                System.err.println(lines.take());
            }
        }
        catch (InterruptedException e) {
            // disposed
        }
    }, "LoggerAsynchronous");

    public LoggerAsynchronous() {
        writer.setDaemon(true);
        writer.start();
    }

    public void log(String line) {
        lines.add(line);
    }

    /** Stops the background thread. */
    public void dispose() {
        writer.interrupt();
    }
}
