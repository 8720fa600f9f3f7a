// Stand-in for the platform's kd.bos.attachment.util.FileSecurityUtil: closes and deletes quietly.
package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class FileSecurityUtil {

    private static final Log LOG = LogFactory.getLog(FileSecurityUtil.class);

    private FileSecurityUtil() {
    }

    public static void safeClose(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            LOG.warn("close failed: " + e.getMessage());
        }
    }

    public static void safeDeleteFile(File file) {
        if (file.exists() && !file.delete()) {
            LOG.warn("delete failed: " + file);
        }
    }
}
