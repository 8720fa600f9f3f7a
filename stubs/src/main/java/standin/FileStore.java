// Part of the stand-in platform: the files of the temp-file cache and of the file service, in a temp folder of the process.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.exception.KDBizException;

/**
 * A file service path is a path below the folder. A temp-file URL is "tempfile/{n}/{name}" (n counts the temp
 * files since the last seed), below the same folder; it resolves only until its timeout.
 */
public final class FileStore {

    private static final Map<String, Long> TEMP_EXPIRY = new ConcurrentHashMap<>();

    private static final AtomicLong TEMP_IDS = new AtomicLong();

    private static Path root;

    static {
        Store.onReset(() -> {
            TEMP_EXPIRY.clear();
            TEMP_IDS.set(0);
        });
    }

    private FileStore() {
    }

    /** The folder of the files. */
    public static synchronized Path root() {
        try {
            if (root == null) {
                root = Files.createTempDirectory("nocode-files-");
            }
            return root;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the stream's bytes under the path and gives the path. */
    public static String write(String path, InputStream in) {
        try {
            Path file = root().resolve(path.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(root())) {
                throw new KDBizException("非法的文件路径:" + path);
            }
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The bytes stored under the path. */
    public static InputStream read(String path) {
        Path file = root().resolve(path.replaceFirst("^/+", "")).normalize();
        try {
            if (!file.startsWith(root()) || !Files.isRegularFile(file)) {
                throw new KDBizException("文件不存在:" + path);
            }
            return new ByteArrayInputStream(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps a temp file for timeout seconds and gives its URL. */
    public static String saveTemp(String name, InputStream in, int timeoutSeconds) {
        String url = "tempfile/" + TEMP_IDS.incrementAndGet() + "/" + name.replace('/', '_').replace('\\', '_');
        write(url, in);
        TEMP_EXPIRY.put(url, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return url;
    }

    public static InputStream readTemp(String url) {
        Long expiry = TEMP_EXPIRY.get(url);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new KDBizException("临时文件不存在或已过期:" + url);
        }
        return read(url);
    }
}
