// Stand-in for the platform that loads the connector: its application server helpers.
package ixtazo.hubedition.servercommon.utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public final class ApplicationServerUtils {
    private static final int LAST_BYTES = 8192;

    /** The last few KB of the log file, "" when it is missing. */
    public static String readApplicationServerLogLastBytes(String path, String encoding) {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            long start = Math.max(0, file.length() - LAST_BYTES);
            byte[] bytes = new byte[(int) (file.length() - start)];
            file.seek(start);
            file.readFully(bytes);
            return new String(bytes, Charset.forName(encoding));
        }
        catch (IOException e) {
            return "";
        }
    }
}
