/** Stand-in of the platform class kd.bos.orm.query.QFilter: a filter condition (property path, operator, value) with and/or chains; kd.bos.stub.Query evaluates it on the store. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String property;
    private final String cp;
    private final Object value;
    /** Chained filters, applied left to right: each entry is {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value);
    }

    /** Changes this filter to (this and other) and returns it. */
    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    /** Changes this filter to (this or other) and returns it. */
    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Stub-only: the chained filters as {"and"|"or", QFilter} pairs, in order. */
    public List<Object[]> getNestChain() {
        return nests;
    }

    public String toSerializedString() {
        try {
            return MAPPER.writeValueAsString(toMap());
        } catch (Exception e) {
            throw new IllegalStateException("QFilter serialization failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static QFilter fromSerializedString(String text) {
        try {
            return fromMap(MAPPER.readValue(text, Map.class));
        } catch (Exception e) {
            throw new IllegalArgumentException("not a serialized QFilter: " + text, e);
        }
    }

    private Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("p", property);
        m.put("cp", cp);
        m.put("v", encode(value));
        List<Object> list = new ArrayList<>();
        for (Object[] n : nests) {
            Map<String, Object> nm = new LinkedHashMap<>();
            nm.put("op", n[0]);
            nm.put("f", ((QFilter) n[1]).toMap());
            list.add(nm);
        }
        m.put("nests", list);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static QFilter fromMap(Map<String, Object> m) {
        QFilter f = new QFilter((String) m.get("p"), (String) m.get("cp"), decode(m.get("v")));
        List<Object> list = (List<Object>) m.get("nests");
        if (list != null) {
            for (Object o : list) {
                Map<String, Object> nm = (Map<String, Object>) o;
                f.nests.add(new Object[] {nm.get("op"), fromMap((Map<String, Object>) nm.get("f"))});
            }
        }
        return f;
    }

    private static Object encode(Object v) {
        if (v == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        if (v instanceof DynamicObject) {
            return encode(((DynamicObject) v).getPkValue());
        } else if (v instanceof Collection || v instanceof Object[]) {
            List<Object> items = new ArrayList<>();
            for (Object o : v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v)) {
                items.add(encode(o));
            }
            m.put("list", items);
        } else if (v instanceof Boolean) {
            m.put("bool", v);
        } else if (v instanceof Date) {
            m.put("date", ((Date) v).getTime());
        } else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            m.put("long", ((Number) v).longValue());
        } else if (v instanceof Number) {
            m.put("dec", new BigDecimal(v.toString()).toPlainString());
        } else {
            m.put("str", v instanceof Enum ? ((Enum<?>) v).name() : v.toString());
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Object decode(Object o) {
        if (!(o instanceof Map)) {
            return o;
        }
        Map<String, Object> m = (Map<String, Object>) o;
        if (m.containsKey("list")) {
            List<Object> items = new ArrayList<>();
            for (Object i : (List<Object>) m.get("list")) {
                items.add(decode(i));
            }
            return items;
        } else if (m.containsKey("bool")) {
            return m.get("bool");
        } else if (m.containsKey("date")) {
            return new Date(((Number) m.get("date")).longValue());
        } else if (m.containsKey("long")) {
            return ((Number) m.get("long")).longValue();
        } else if (m.containsKey("dec")) {
            return new BigDecimal((String) m.get("dec"));
        }
        return m.get("str");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('(').append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(' ').append(n[1]);
        }
        return sb.append(')').toString();
    }
}
