/*
 * Stores, reads and clears one long id as a string under the fixed key ROOTORG in the current
 * account's common type, through BaseOrgCacheMrg.
 */
package kd.bos.base.cache;

public class BaseOrgCache {
    private static final String CACHEKEY_ROOTORG = "ROOTORG";

    public static void putRootOrg(long rootOrgId){
        BaseOrgCacheMrg.putCache(CACHEKEY_ROOTORG, String.valueOf(rootOrgId));
    }

    public static String getRootOrg(){
        return BaseOrgCacheMrg.getCacheByKey(CACHEKEY_ROOTORG);
    }

    public static void clearRootOrg(){
        BaseOrgCacheMrg.clearCacheByKey(CACHEKEY_ROOTORG);
    }
}
