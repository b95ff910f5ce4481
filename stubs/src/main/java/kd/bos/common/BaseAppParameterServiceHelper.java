/** Stand-in of the platform class kd.bos.common.BaseAppParameterServiceHelper: base-app parameters kept in memory, set by the host. */
package kd.bos.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseAppParameterServiceHelper {

    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    /** The parameter's value, or null when it was never set. */
    public static Object getParameterFromCache(String key) {
        return key == null ? null : PARAMS.get(key);
    }

    /** Stub-only: sets (or with null removes) a parameter. */
    public static void setParameter(String key, Object value) {
        if (value == null) {
            PARAMS.remove(key);
        } else {
            PARAMS.put(key, value);
        }
    }

    /** Stub-only: removes every parameter. */
    public static void reset() {
        PARAMS.clear();
    }
}
