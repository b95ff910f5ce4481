/** Stand-in of the platform class kd.bos.cache.CacheFactory: hands out in-memory distributed-cache regions. */
package kd.bos.cache;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new DistributeSessionlessCache(region);
    }

    /** Stub-only: empties every cache region. */
    public static void reset() {
        DistributeSessionlessCache.reset();
    }
}
