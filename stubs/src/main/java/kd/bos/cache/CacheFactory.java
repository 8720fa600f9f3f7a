// Stand-in for the platform's kd.bos.cache.CacheFactory: cache regions in memory, temp files in the stand-in's folder.
package kd.bos.cache;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.FileStore;
import standin.MemoryCache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    private final TempFileCache tempFileCache = new TempFileCache() {
        @Override
        public InputStream getInputStream(String url) {
            return FileStore.readTemp(url);
        }

        @Override
        public String saveAsFullUrl(String name, InputStream in, int timeout) {
            return FileStore.saveTemp(name, in, timeout);
        }
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        // Ignores the policy; each region is a per-process MemoryCache, not shared across
        // processes like the platform's distributed cache.
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
