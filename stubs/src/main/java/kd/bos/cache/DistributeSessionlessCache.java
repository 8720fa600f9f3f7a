// Stand-in for the platform's kd.bos.cache.DistributeSessionlessCache: a region of the distributed cache.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {

    Object get(String key);

    void put(String key, String value, int timeout, TimeUnit unit);

    void remove(String key);
}
