// Stand-in for the platform that loads the connector: its file helpers.
package ixtazo.hubedition.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class FileUtils {
    /** Deletes a file, or a folder with all it holds. */
    public static void delete(String path) throws IOException {
        try (Stream<Path> paths = Files.walk(Paths.get(path))) {
            for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    public static String combine(String a, String b) {
        return new File(a, b).getPath();
    }

    public static File[] getFiles(File folder, String pattern, SearchOption option) {
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
        int depth = option == SearchOption.AllDirectories ? Integer.MAX_VALUE : 1;
        try (Stream<Path> paths = Files.walk(folder.toPath(), depth)) {
            return paths.filter(p -> Files.isRegularFile(p) && matcher.matches(p.getFileName())).map(Path::toFile).toArray(File[]::new);
        }
        catch (IOException e) {
            return (File[]) WrappedException.wrapExceptionIfNeeded(e);
        }
    }
}
