/** Stand-in of the platform class kd.bos.entity.cache.CacheKeyUtil: cache keys from the request context (account id). */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
