// Part of the stand-in platform: one region of the distributed cache, a map whose entries expire.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.DistributeSessionlessCache;

public final class MemoryCache implements DistributeSessionlessCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public MemoryCache() {
        Store.onReset(entries::clear);
    }

    @Override
    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry != null && (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry == null ? null : entry[0];
    }

    @Override
    public void put(String key, String value, int timeout, TimeUnit unit) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }
}
