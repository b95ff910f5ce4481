/** Stand-in support class kd.bos.stub.Query (not a platform class): runs entity queries on the Store (property paths through references and entries, QFilter evaluation, select/alias, order by, top). */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class Query {

    /** The result of a query: column names (alias or path as written), their value classes and the rows. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    /** A resolved path: its value, value class and whether it is a reference key. */
    private static final class Val {
        final Object value;
        final Class<?> type;
        final boolean ref;

        Val(Object value, Class<?> type, boolean ref) {
            this.value = value;
            this.type = type;
            this.ref = ref;
        }
    }

    /** One combination of a header row with one row of each entry the query names (key: entry path, lower case). */
    private static final class Ctx {
        final Map<String, Object> header;
        final Map<String, Map<String, Object>> entries;

        Ctx(Map<String, Object> header, Map<String, Map<String, Object>> entries) {
            this.header = header;
            this.entries = entries;
        }
    }

    /** Flat rows of the entity: one per header row, or per entry row when the select names an entry. */
    public static synchronized Result run(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> select = parseSelect(selectFields);
        Set<String> selectEntries = new LinkedHashSet<>();
        for (String[] s : select) {
            collectEntries(type, s[0], selectEntries);
        }
        List<Ctx> ctxs = matches(type, filters, orderBy, selectEntries, false);
        Result result = new Result();
        for (String[] s : select) {
            result.names.add(s[1]);
            result.types.add(resolve(type, null, s[0]).type);
        }
        for (Ctx c : ctxs) {
            if (top > 0 && result.rows.size() >= top) {
                break;
            }
            Object[] row = new Object[select.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = resolve(type, c, select.get(i)[0]).value;
            }
            result.rows.add(row);
        }
        return result;
    }

    /** The keys of the header rows that match (each once), in orderBy order. */
    public static synchronized List<Object> matchKeys(String entity, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> keys = new ArrayList<>();
        for (Ctx c : matches(type, filters, orderBy, new LinkedHashSet<>(), true)) {
            keys.add(c.header.get("fid"));
        }
        return keys;
    }

    private static List<Ctx> matches(MainEntityType type, QFilter[] filters, String orderBy, Set<String> selectEntries,
        boolean headersOnly) {
        List<QFilter> fs = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    fs.add(f);
                }
            }
        }
        List<String[]> order = parseOrder(orderBy);
        Set<String> entries = new LinkedHashSet<>(selectEntries);
        for (QFilter f : fs) {
            collectFilterEntries(type, f, entries);
        }
        for (String[] o : order) {
            collectEntries(type, o[0], entries);
        }
        List<String> entryPaths = new ArrayList<>(entries);
        entryPaths.sort(Comparator.comparingInt(p -> p.split("\\.").length));

        List<Ctx> out = new ArrayList<>();
        Set<List<Object>> seen = new java.util.HashSet<>();
        for (Map<String, Object> header : new ArrayList<>(Store.table(Store.tableOf(type)).values())) {
            for (Ctx c : combinations(type, header, entryPaths)) {
                boolean ok = true;
                for (QFilter f : fs) {
                    if (!match(type, c, f)) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    continue;
                }
                List<Object> dedupKey = new ArrayList<>();
                dedupKey.add(header.get("fid"));
                if (!headersOnly) {
                    for (String e : selectEntries) {
                        Map<String, Object> r = c.entries.get(e);
                        dedupKey.add(r == null ? null : r.get("fid"));
                    }
                }
                // Rows are deduplicated on the header key plus the keys of the entries named in
                // the select. An entry that appears only in a filter or in the order by therefore
                // adds no extra rows, unlike a plain SQL join, which would give one row per
                // matching entry row.
                if (seen.add(dedupKey)) {
                    out.add(c);
                }
            }
        }
        if (!order.isEmpty()) {
            Map<Ctx, Object[]> sortKeys = new HashMap<>();
            for (Ctx c : out) {
                Object[] k = new Object[order.size()];
                for (int i = 0; i < k.length; i++) {
                    Val v = resolve(type, c, order.get(i)[0]);
                    k[i] = norm(v.value, v.type, v.ref);
                }
                sortKeys.put(c, k);
            }
            out.sort((a, b) -> {
                Object[] ka = sortKeys.get(a);
                Object[] kb = sortKeys.get(b);
                for (int i = 0; i < ka.length; i++) {
                    int r = compareNullsFirst(ka[i], kb[i]);
                    if (r != 0) {
                        return "desc".equals(order.get(i)[1]) ? -r : r;
                    }
                }
                return 0;
            });
        }
        return out;
    }

    private static List<Ctx> combinations(MainEntityType type, Map<String, Object> header, List<String> entryPaths) {
        List<Map<String, Map<String, Object>>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (String path : entryPaths) {
            int dot = path.lastIndexOf('.');
            String parentPath = dot < 0 ? null : path.substring(0, dot);
            DynamicObjectType itemType = entryType(type, path);
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> combo : combos) {
                Map<String, Object> owner = parentPath == null ? header : combo.get(parentPath);
                List<Map<String, Object>> rows = owner == null ? new ArrayList<>() : Store.entryRows(itemType, owner.get("fid"));
                if (rows.isEmpty()) {
                    rows.add(null); // like a left join: the header stays, entry values are null
                }
                for (Map<String, Object> r : rows) {
                    Map<String, Map<String, Object>> c = new HashMap<>(combo);
                    c.put(path, r);
                    next.add(c);
                }
            }
            combos = next;
        }
        List<Ctx> out = new ArrayList<>();
        for (Map<String, Map<String, Object>> combo : combos) {
            out.add(new Ctx(header, combo));
        }
        return out;
    }

    // ------------------------------------------------------------------ paths

    private static DynamicObjectType entryType(DynamicObjectType type, String entryPath) {
        DynamicObjectType t = type;
        for (String seg : entryPath.split("\\.")) {
            t = ((DynamicCollectionProperty) t.getProperty(seg)).getItemType();
        }
        return t;
    }

    /** Adds the entry paths (header-level entries, and entries of those) that a property path goes through. */
    private static void collectEntries(DynamicObjectType type, String path, Set<String> out) {
        DynamicObjectType t = type;
        StringBuilder prefix = new StringBuilder();
        for (String seg : path.split("\\.")) {
            IDataEntityProperty p = t.getProperty(seg);
            if (!(p instanceof ICollectionProperty)) {
                return; // simple values end the path; references leave the header's entries behind
            }
            if (prefix.length() > 0) {
                prefix.append('.');
            }
            prefix.append(p.getName().toLowerCase());
            out.add(prefix.toString());
            t = ((DynamicCollectionProperty) p).getItemType();
        }
    }

    private static void collectFilterEntries(DynamicObjectType type, QFilter f, Set<String> out) {
        if (f.getProperty() != null) {
            collectEntries(type, f.getProperty().trim(), out);
        }
        for (Object[] n : f.getNestChain()) {
            collectFilterEntries(type, (QFilter) n[1], out);
        }
    }

    /** Resolves a property path on a combination (ctx null: only the value class is wanted). */
    private static Val resolve(DynamicObjectType type, Ctx ctx, String path) {
        String[] segs = path.trim().split("\\.");
        DynamicObjectType t = type;
        Map<String, Object> row = ctx == null ? null : ctx.header;
        boolean inHeaderChain = true;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            IDataEntityProperty p = t.getProperty(seg);
            if (p == null && seg.toLowerCase().endsWith("_id") && last) {
                IDataEntityProperty refProp = t.getProperty(seg.substring(0, seg.length() - 3));
                if (refProp instanceof IComplexProperty) {
                    return refKey(row, refProp);
                }
            }
            if (p == null && "id".equalsIgnoreCase(seg) && last) {
                return new Val(row == null ? null : Store.key(row.get("fid")), Long.class, false);
            }
            if (p == null) {
                throw new IllegalArgumentException("property " + seg + " of path \"" + path + "\" is not in " + t.getName());
            }
            if ("id".equalsIgnoreCase(p.getName())) {
                if (!last) {
                    throw new IllegalArgumentException("path \"" + path + "\" goes on after id");
                }
                return new Val(row == null ? null : Store.key(row.get("fid")), Long.class, false);
            }
            if (p instanceof ICollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                if (last) {
                    return new Val(null, Object.class, false);
                }
                if (prefix.length() > 0) {
                    prefix.append('.');
                }
                prefix.append(p.getName().toLowerCase());
                if (row == null) {
                    // no row to follow: the entry row stays null
                } else if (inHeaderChain && ctx.entries.containsKey(prefix.toString())) {
                    row = ctx.entries.get(prefix.toString());
                } else {
                    // An entry that is not part of the current combination, or that is reached
                    // through a reference, gives only its first row here. A SQL join would give
                    // one row for each entry row.
                    List<Map<String, Object>> rows = Store.entryRows(itemType, row.get("fid"));
                    row = rows.isEmpty() ? null : rows.get(0);
                }
                t = itemType;
            } else if (p instanceof IComplexProperty) {
                Val k = refKey(row, p);
                if (last) {
                    return k;
                }
                DynamicObjectType refType = ((DynamicComplexProperty) p).getComplexType();
                row = Store.isEmptyKey(k.value) ? null : Store.table(Store.tableOf(refType)).get(Store.key(k.value));
                t = refType;
                inHeaderChain = false;
            } else {
                Object v = row == null ? null : row.get(Store.column(p));
                Class<?> vt = valueClass(p);
                if (v instanceof ILocaleString || v instanceof LocaleString) {
                    Map<?, ?> text = (Map<?, ?>) v;
                    if (!last && i == segs.length - 2) {
                        Object lv = text.get(segs[i + 1]);
                        return new Val(lv == null ? null : lv.toString(), String.class, false);
                    }
                    v = localeText(text);
                } else if (!last && LocaleString.class.equals(p.getPropertyType()) && i == segs.length - 2) {
                    return new Val(null, String.class, false);
                }
                if (!last) {
                    throw new IllegalArgumentException("path \"" + path + "\" goes on after the value " + seg);
                }
                return new Val(v, vt, false);
            }
        }
        return new Val(null, Object.class, false);
    }

    private static Val refKey(Map<String, Object> row, IDataEntityProperty refProp) {
        if (row == null) {
            return new Val(null, Long.class, true);
        }
        Object k = Store.key(row.get(Store.column(refProp)));
        return new Val(k == null ? 0L : k, Long.class, true);
    }

    private static String localeText(Map<?, ?> text) {
        Object v = text.get(Lang.get().name());
        if (v == null) {
            v = text.get(Lang.zh_CN.name());
        }
        return v == null ? null : v.toString();
    }

    /** The class of the values a simple property gives in a query row (multilang: String). */
    public static Class<?> valueClass(IDataEntityProperty p) {
        Class<?> c = p.getPropertyType();
        if (c == null || LocaleString.class.equals(c) || ILocaleString.class.equals(c)) {
            return c == null ? Object.class : String.class;
        }
        if (c.isPrimitive()) {
            if (c == long.class) {
                return Long.class;
            } else if (c == int.class) {
                return Integer.class;
            } else if (c == boolean.class) {
                return Boolean.class;
            }
        }
        return c;
    }

    // ------------------------------------------------------------------ filters

    private static boolean match(DynamicObjectType type, Ctx c, QFilter f) {
        boolean r = test(type, c, f);
        for (Object[] n : f.getNestChain()) {
            boolean b = match(type, c, (QFilter) n[1]);
            r = "and".equals(n[0]) ? r && b : r || b;
        }
        return r;
    }

    private static boolean test(DynamicObjectType type, Ctx c, QFilter f) {
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Val v = resolve(type, c, f.getProperty());
        Object left = norm(v.value, v.type, v.ref);
        Object value = f.getValue();
        switch (cp) {
            case "is null":
                return isNull(v);
            case "=":
                return value == null ? isNull(v) : eq(left, norm(value, v.type, v.ref));
            case "!=":
            case "<>":
                return value == null ? !isNull(v) : left != null && !eq(left, norm(value, v.type, v.ref));
            case ">": {
                Integer r = cmp(left, value, v);
                return r != null && r > 0;
            }
            case ">=": {
                Integer r = cmp(left, value, v);
                return r != null && r >= 0;
            }
            case "<": {
                Integer r = cmp(left, value, v);
                return r != null && r < 0;
            }
            case "<=": {
                Integer r = cmp(left, value, v);
                return r != null && r <= 0;
            }
            case "in":
                return in(left, value, v);
            case "not in":
                // Null elements of the value list are skipped by in(). So a list that contains
                // null can still make "not in" true, unlike SQL, where NOT IN with a NULL member
                // matches no row.
                return left != null && !in(left, value, v);
            case "like":
                return like(v.value, value);
            default:
                throw new IllegalArgumentException("QFilter operator not supported by the stand-in: " + f.getCP());
        }
    }

    private static boolean isNull(Val v) {
        return v.value == null || (v.ref && Store.isEmptyKey(v.value));
    }

    /** -1, 0 or 1; null when either side is null (then no comparison holds, as in SQL). */
    private static Integer cmp(Object left, Object value, Val v) {
        Object right = norm(value, v.type, v.ref);
        if (left == null || right == null) {
            return null;
        }
        return Integer.signum(compare(left, right));
    }

    private static boolean in(Object left, Object value, Val v) {
        if (left == null) {
            return false;
        }
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else {
            values = java.util.Collections.singletonList(value);
        }
        for (Object o : values) {
            if (o != null && eq(left, norm(o, v.type, v.ref))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pattern has no escape character: every '%' and '_' is a wildcard. The rest of the
     * pattern is matched literally and case-sensitively, and the match must cover the whole text.
     */
    private static boolean like(Object value, Object pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        String s = value instanceof Map ? localeText((Map<?, ?>) value) : value.toString();
        return s != null && Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    // ------------------------------------------------------------------ values

    /** A value in the comparable form of the property's kind: BigDecimal, Boolean, String (or null). */
    private static Object norm(Object x, Class<?> type, boolean ref) {
        if (x instanceof DynamicObject) {
            x = ((DynamicObject) x).getPkValue();
        }
        if (x instanceof Map) {
            x = localeText((Map<?, ?>) x);
        }
        if (x instanceof Enum) {
            x = ((Enum<?>) x).name();
        }
        if (x == null) {
            // An empty reference normalizes to zero. Thus "= 0" and "is null" both match rows
            // whose reference is not set.
            return ref ? BigDecimal.ZERO : null;
        }
        if (ref || Number.class.isAssignableFrom(type)) {
            return toNumber(x);
        }
        if (Boolean.class.equals(type)) {
            if (x instanceof Boolean) {
                return x;
            }
            if (x instanceof Number) {
                return ((Number) x).intValue() != 0;
            }
            String s = x.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (Date.class.isAssignableFrom(type)) {
            return toNumber(x);
        }
        if (String.class.equals(type)) {
            if (x instanceof Boolean) {
                return (Boolean) x ? "1" : "0";
            }
            if (x instanceof BigDecimal) {
                return ((BigDecimal) x).toPlainString();
            }
            return x.toString();
        }
        if (x instanceof Number || x instanceof Date) {
            return toNumber(x);
        }
        return x instanceof Boolean ? x : x.toString();
    }

    private static Object toNumber(Object x) {
        if (x instanceof BigDecimal) {
            return x;
        }
        if (x instanceof Number) {
            return new BigDecimal(x.toString());
        }
        if (x instanceof Boolean) {
            return (Boolean) x ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (x instanceof Date) {
            return BigDecimal.valueOf(((Date) x).getTime());
        }
        try {
            return new BigDecimal(x.toString().trim());
        } catch (NumberFormatException e) {
            return x.toString();
        }
    }

    private static boolean eq(Object a, Object b) {
        return a != null && b != null && compare(a, b) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        if (a.getClass().equals(b.getClass()) && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        String sa = a instanceof BigDecimal ? ((BigDecimal) a).toPlainString() : a.toString();
        String sb = b instanceof BigDecimal ? ((BigDecimal) b).toPlainString() : b.toString();
        return sa.compareTo(sb);
    }

    private static int compareNullsFirst(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compare(a, b);
    }

    // ------------------------------------------------------------------ parsing

    /** Select items "path [as] [alias]" separated by commas: {path, name}. */
    private static List<String[]> parseSelect(String fields) {
        List<String[]> out = new ArrayList<>();
        if (fields == null) {
            return out;
        }
        for (String item : fields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts[0];
            if (parts.length == 2) {
                alias = parts[1];
            } else if (parts.length >= 3 && "as".equalsIgnoreCase(parts[1])) {
                alias = parts[2];
            }
            out.add(new String[] {parts[0], alias});
        }
        return out;
    }

    /** Order items "path [asc|desc]": {path, "asc"|"desc"}. */
    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> out = new ArrayList<>();
        if (orderBy == null) {
            return out;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String dir = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? "desc" : "asc";
            out.add(new String[] {parts[0], dir});
        }
        return out;
    }

    /** A result row as name -> value, in select order. */
    public static Map<String, Object> rowMap(Result r, Object[] row) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < r.names.size(); i++) {
            m.put(r.names.get(i), row[i]);
        }
        return m;
    }
}
