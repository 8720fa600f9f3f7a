// Stand-in for the platform's kd.bos.cache.TempFileCache: uploaded and generated files kept for a while under a URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    InputStream getInputStream(String url);

    String saveAsFullUrl(String name, InputStream in, int timeout);
}
