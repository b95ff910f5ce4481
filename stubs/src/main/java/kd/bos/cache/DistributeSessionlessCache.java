/** Stand-in of the platform class kd.bos.cache.DistributeSessionlessCache: an in-memory region of type -> key -> value maps. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    /** region -> type -> key -> value, shared by every handle of a region. */
    private static final Map<String, Map<String, Map<String, String>>> REGIONS = new ConcurrentHashMap<>();

    private final String region;

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    private Map<String, Map<String, String>> types() {
        return REGIONS.computeIfAbsent(region, r -> new ConcurrentHashMap<>());
    }

    public void put(String type, String key, String value) {
        types().computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    public void put(String type, Map<String, String> values) {
        Map<String, String> map = types().computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        map.putAll(values);
    }

    public Object get(String type, String key) {
        Map<String, String> map = types().get(type);
        return map == null ? null : map.get(key);
    }

    public Map<String, String> getAll(String type) {
        Map<String, String> map = types().get(type);
        return map == null ? new HashMap<>(0) : new LinkedHashMap<>(map);
    }

    public void removeType(String type) {
        types().remove(type);
    }

    public void remove(String type, String key) {
        Map<String, String> map = types().get(type);
        if (map != null) {
            map.remove(key);
        }
    }

    public void remove(String type, String[] keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            remove(type, key);
        }
    }

    /** Stub-only: empties every region. */
    public static void reset() {
        REGIONS.clear();
    }
}
