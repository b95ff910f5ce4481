/** Stand-in of the platform class kd.bos.cache.DistributeCacheHAPolicy: the HA flags of a cache region (not needed in memory). */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean autoFailover, boolean failoverToLocal) {
    }
}
