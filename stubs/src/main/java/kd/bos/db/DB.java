/** Stand-in of the platform class kd.bos.db.DB: ids from the store's sequence; raw SQL runs on a fresh in-memory H2 database filled from the store's current tables. */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DB {

    private static final AtomicInteger DB_COUNT = new AtomicInteger();

    public static long genLongId(String table) {
        return Store.nextId();
    }

    /** Runs the SQL (with "?" params) on an H2 copy of the store and hands the ResultSet to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // The route argument is ignored in this stub: each call copies the store into a new
        // in-memory H2 database, so writes made through that connection are gone after the call.
        // On the platform, the route picks which database the SQL runs on.
        String url = "jdbc:h2:mem:kdstub" + DB_COUNT.incrementAndGet() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=0";
        try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
            fill(conn);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                if (params != null) {
                    for (int i = 0; i < params.length; i++) {
                        ps.setObject(i + 1, sqlValue(params[i]));
                    }
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("DB.query failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** Table -> (column -> SQL type) for all tables of the schema; multilang columns go to "<table>_l". */
    private static Map<String, Map<String, String>> tableColumns() {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (MainEntityType t : EntityMetadataCache.allEntityTypes()) {
            addColumns(tables, t, Store.tableOf(t), null);
        }
        return tables;
    }

    private static void addColumns(Map<String, Map<String, String>> tables, DynamicObjectType type, String table,
        String fk) {
        table = table.toLowerCase();
        Map<String, String> cols = tables.computeIfAbsent(table, k -> new LinkedHashMap<>());
        cols.putIfAbsent("fid", "BIGINT");
        if (fk != null) {
            cols.putIfAbsent(fk.toLowerCase(), "BIGINT");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if ("id".equalsIgnoreCase(p.getName())) {
                continue;
            }
            if (p instanceof ICollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                addColumns(tables, item, Store.tableOf(item), ((EntryType) item).getForeignKey());
            } else if (p instanceof IComplexProperty) {
                cols.putIfAbsent(Store.column(p), "BIGINT");
            } else if (LocaleString.class.equals(p.getPropertyType())) {
                Map<String, String> l = tables.computeIfAbsent(table + "_l", k -> new LinkedHashMap<>());
                l.putIfAbsent("fpkid", "VARCHAR(64)");
                l.putIfAbsent("fid", "BIGINT");
                l.putIfAbsent("flocaleid", "VARCHAR(20)");
                l.putIfAbsent(Store.column(p), "VARCHAR(4000)");
            } else {
                cols.putIfAbsent(Store.column(p), sqlType(Query.valueClass(p)));
            }
        }
    }

    private static String sqlType(Class<?> c) {
        if (Long.class.equals(c)) {
            return "BIGINT";
        } else if (Integer.class.equals(c)) {
            return "INT";
        } else if (Boolean.class.equals(c)) {
            return "CHAR(1)";
        } else if (Date.class.isAssignableFrom(c)) {
            return "TIMESTAMP";
        } else if (BigDecimal.class.equals(c)) {
            return "DECIMAL(38,10)";
        }
        return "VARCHAR(4000)";
    }

    private static void fill(Connection conn) throws Exception {
        Map<String, Map<String, String>> tables = tableColumns();
        try (Statement st = conn.createStatement()) {
            for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
                List<String> defs = new ArrayList<>();
                for (Map.Entry<String, String> c : t.getValue().entrySet()) {
                    defs.add(quote(c.getKey()) + " " + c.getValue());
                }
                st.execute("CREATE TABLE " + quote(t.getKey()) + " (" + String.join(", ", defs) + ")");
            }
        }
        for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
            String name = t.getKey();
            if (name.endsWith("_l") && tables.containsKey(name.substring(0, name.length() - 2))) {
                continue; // filled with its main table
            }
            Map<String, String> cols = t.getValue();
            Map<String, String> lcols = tables.get(name + "_l");
            List<String> colNames = new ArrayList<>(cols.keySet());
            String insert = insertSql(name, colNames);
            String linsert = lcols == null ? null : insertSql(name + "_l", new ArrayList<>(lcols.keySet()));
            try (PreparedStatement ps = conn.prepareStatement(insert);
                PreparedStatement lps = linsert == null ? null : conn.prepareStatement(linsert)) {
                for (Map<String, Object> row : Store.table(name).values()) {
                    for (int i = 0; i < colNames.size(); i++) {
                        ps.setObject(i + 1, sqlValue(row.get(colNames.get(i))));
                    }
                    ps.addBatch();
                    if (lps != null) {
                        addLocaleRows(lps, new ArrayList<>(lcols.keySet()), row);
                    }
                }
                ps.executeBatch();
                if (lps != null) {
                    lps.executeBatch();
                }
            }
        }
    }

    /** One "<table>_l" row per language of the row's multilang columns. */
    private static void addLocaleRows(PreparedStatement lps, List<String> lcols, Map<String, Object> row)
        throws Exception {
        Map<String, Map<String, String>> byLang = new LinkedHashMap<>();
        for (String c : lcols) {
            Object v = row.get(c);
            if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (e.getKey() != null && !"GLang".equals(e.getKey())) {
                        byLang.computeIfAbsent(e.getKey().toString(), k -> new LinkedHashMap<>())
                            .put(c, e.getValue() == null ? null : e.getValue().toString());
                    }
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> lang : byLang.entrySet()) {
            for (int i = 0; i < lcols.size(); i++) {
                String c = lcols.get(i);
                Object v;
                if ("fpkid".equals(c)) {
                    v = row.get("fid") + "_" + lang.getKey();
                } else if ("fid".equals(c)) {
                    v = row.get("fid");
                } else if ("flocaleid".equals(c)) {
                    v = lang.getKey();
                } else {
                    v = lang.getValue().get(c);
                }
                lps.setObject(i + 1, sqlValue(v));
            }
            lps.addBatch();
        }
    }

    private static String insertSql(String table, List<String> cols) {
        List<String> q = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (String c : cols) {
            q.add(quote(c));
            marks.add("?");
        }
        return "INSERT INTO " + quote(table) + " (" + String.join(", ", q) + ") VALUES (" + String.join(", ", marks) + ")";
    }

    private static String quote(String name) {
        return "\"" + name.toUpperCase() + "\"";
    }

    private static Object sqlValue(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Map) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }
}
