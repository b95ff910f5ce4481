/** Stand-in of the platform's page cache (kd.bos.form.IPageCache implementation): a plain map tests can read. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();

    public PageCache() {
        this(null);
    }

    public PageCache(String pageId) {
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    /** Stub-only: the cached entries (live map). */
    public Map<String, String> getAll() {
        return values;
    }
}
