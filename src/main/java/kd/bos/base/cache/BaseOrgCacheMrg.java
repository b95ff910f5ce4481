/*
 * Wraps one distributed sessionless cache region with static put, get and remove calls, each
 * addressed by a type and a key. The key-only overloads build the type from the current account
 * id, so each account gets its own COMMON_<acctId> type. Those overloads throw when no account id
 * is available, because the type is built before any try block. Every direct cache call catches
 * any exception and only logs it. After a failure, writes and removes do nothing, a single get
 * returns null and a whole-type get returns an empty map.
 */
package kd.bos.base.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BaseOrgCacheMrg {
    private static final String REGION_BASEORG = "BASEORG";
    /**
     * Created once when the class loads and shared by every method, all in the BASEORG region.
     */
    private static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION_BASEORG, new DistributeCacheHAPolicy(true,true));
    private static Log logger = LogFactory.getLog(BaseOrgCacheMrg.class);

    private static final String TYPE_COMMON = "COMMON";
    private static String getAcctId() {
        String acctId = CacheKeyUtil.getAcctId();
        // Null or empty account ids are rejected rather than producing a type with no account
        // suffix.
        if(acctId == null||acctId.length()==0){
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。", "BaseOrgCacheMrg_0", "bos-org-common", new Object[0]));
        }
        return acctId;
    }
    public static String getType4Common(){
        // For account id 100 this gives COMMON_100.
        return TYPE_COMMON+"_"+getAcctId();
    }
    public static void putCache(String key, String value){
        putCache(getType4Common(), key, value);
    }
    public static void putCache(String type, String key, String value){
        try {
            CACHE.put(type, key, value);
        } catch (Exception e) {
            logger.error(e);
        }
    }
    public static void putCache(String type, Map<String, String> values){
        try {
            CACHE.put(type, values);
        } catch (Exception e) {
            logger.error(e);
        }
    }
    public static String getCache(String type, String key){
        try {
            return (String) CACHE.get(type, key);
        } catch (Exception e) {
            logger.error(e);
        }
        // Reached only after a failed read, so callers cannot tell a failure from a missing key,
        // since both give null.
        return null;
    }
    public static Map<String, String> getCache(String type){
        Map<String, String> kvs;
        try {
            kvs = CACHE.getAll(type);
        } catch (Exception e) {
            logger.error(e);
            // On failure the caller gets an empty map instead of the exception.
            kvs = new HashMap<>(0);
        }
        return kvs;
    }
    public static String getCacheByKey(String key){
        return getCache(getType4Common(), key);
    }
    public static void clearCache(String type){
        try {
            CACHE.removeType(type);
        } catch (Exception e) {
            logger.error(e);
        }
    }
    public static void clearCache(String type, String key){
        try {
            CACHE.remove(type, key);
        } catch (Exception e) {
            logger.error(e);
        }
    }
    public static void clearCache(String type, String[] keys){
        try {
            CACHE.remove(type, keys);
        } catch (Exception e) {
            logger.error(e);
        }
    }
    public static void clearCacheByKey(String key){
        clearCache(getType4Common(), key);
    }


}
