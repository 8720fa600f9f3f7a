// Stand-in for the platform's kd.bos.cache.DistributeCacheHAPolicy (one process: nothing to replicate).
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean allowFailover, boolean allowOverflow) {
    }
}
