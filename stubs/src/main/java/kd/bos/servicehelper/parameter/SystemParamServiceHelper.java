/** Stand-in of the platform class kd.bos.servicehelper.parameter.SystemParamServiceHelper: bill parameters (entity, key) kept in memory, set by the host. */
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {

    /** entity number -> parameter key -> value */
    private static final Map<String, Map<String, Object>> BILL_PARAMS = new ConcurrentHashMap<>();

    /** The bill parameter's value, or null when it was never set. */
    public static Object getBillParameter(String entityNumber, String key) {
        Map<String, Object> params = BILL_PARAMS.get(entityNumber);
        return params == null ? null : params.get(key);
    }

    /** Stub-only: sets (or with null removes) a bill parameter. */
    public static void setBillParameter(String entityNumber, String key, Object value) {
        Map<String, Object> params = BILL_PARAMS.computeIfAbsent(entityNumber, e -> new ConcurrentHashMap<>());
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /** Stub-only: removes every parameter. */
    public static void reset() {
        BILL_PARAMS.clear();
    }
}
