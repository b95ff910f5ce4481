/** Stand-in of the platform class kd.bos.algo.Row: one flat query row, fields found case-insensitively by select name or alias. */
package kd.bos.algo;

import java.util.Map;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = new CaseInsensitiveMap<>(values);
    }

    private Object value(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("field not in the query row: " + field + " (row has " + values.keySet() + ")");
        }
        return values.get(field);
    }

    public String getString(String field) {
        Object v = value(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = value(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    public Boolean getBoolean(String field) {
        Object v = value(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
