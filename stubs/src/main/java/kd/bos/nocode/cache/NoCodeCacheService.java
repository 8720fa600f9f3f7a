// Stand-in for the platform's kd.bos.nocode.cache.NoCodeCacheService: a hash cache kept in a map.
package kd.bos.nocode.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NoCodeCacheService {

    private static final NoCodeCacheService INSTANCE = new NoCodeCacheService();

    private final Map<String, Map<String, String>> cache = new ConcurrentHashMap<>();

    public static NoCodeCacheService getInstance() {
        return INSTANCE;
    }

    public String get(String key, String field) {
        return cache.getOrDefault(key, new ConcurrentHashMap<>()).get(field);
    }

    public void put(String key, String field, String value) {
        cache.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(field, value);
    }

    public void remove(String key, String field) {
        cache.getOrDefault(key, new ConcurrentHashMap<>()).remove(field);
    }

    static {
        standin.Store.onReset(INSTANCE.cache::clear);
    }
}
