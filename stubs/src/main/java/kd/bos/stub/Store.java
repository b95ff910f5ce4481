/** Stand-in support class kd.bos.stub.Store (not a platform class): the in-memory database of the platform stand-in (tables of rows by the schema, one id sequence), with reading/writing of DynamicObjects. */
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * Rows are Map&lt;column, value&gt; keyed by their "fid" (a Long). Multilang columns hold a LocaleString, reference
 * columns the referenced key (0L for none), entry rows hold their owner's key in the entry's foreign-key column.
 */
public final class Store {

    /** First id handed out by the sequence (preset ids are below it). */
    public static final long FIRST_ID = 1_000_000L;

    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static long nextId = FIRST_ID;
    /** Explicit ids at or above the sequence (e.g. preset ids the code names), which the sequence skips. */
    private static final Set<Long> RESERVED = new java.util.HashSet<>();
    private static boolean loaded;

    /** Empties all tables, restarts the id sequence and loads the schema's preset rows. */
    public static synchronized void reset() {
        TABLES.clear();
        RESERVED.clear();
        nextId = FIRST_ID;
        loaded = true;
        loadPresets();
    }

    private static synchronized void ensureLoaded() {
        if (!loaded) {
            reset();
        }
    }

    /** The next id of the one increasing sequence (ORM.genLongId, DB.genLongId, new objects and rows on save). */
    public static synchronized long nextId() {
        ensureLoaded();
        while (RESERVED.contains(nextId)) {
            nextId++;
        }
        return nextId++;
    }

    /** The rows of a table by key (created empty when first named). */
    public static synchronized Map<Object, Map<String, Object>> table(String table) {
        ensureLoaded();
        return TABLES.computeIfAbsent(table.toLowerCase(), t -> new LinkedHashMap<>());
    }

    // ------------------------------------------------------------------ keys, columns, types

    /** A key as stored: numbers and numeric strings become Long; null stays null. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            String s = ((String) pk).trim();
            try {
                return Long.valueOf(s);
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return pk;
    }

    /** True for no key: null, 0, "" or "0". */
    public static boolean isEmptyKey(Object k) {
        k = key(k);
        return k == null || Long.valueOf(0L).equals(k) || "".equals(k);
    }

    /** The column of a property ("fid" for the primary key). */
    public static String column(IDataEntityProperty p) {
        if ("id".equalsIgnoreCase(p.getName())) {
            return "fid";
        }
        if (p.getAlias() != null && !p.getAlias().isEmpty()) {
            return p.getAlias().toLowerCase();
        }
        return (p instanceof IComplexProperty ? "f" + p.getName() + "id" : "f" + p.getName()).toLowerCase();
    }

    /** The main entity type behind a type (itself, or the schema's type of the same name, e.g. for sub types). */
    public static MainEntityType mainType(DynamicObjectType type) {
        if (type instanceof MainEntityType && type.getAlias() != null) {
            return (MainEntityType) type;
        }
        return EntityMetadataCache.getDataEntityType(type.getName());
    }

    /** The table of an entity or entry type. */
    public static String tableOf(DynamicObjectType type) {
        if (type.getAlias() != null) {
            return type.getAlias();
        }
        return mainType(type).getAlias();
    }

    /** The foreign-key column of an entry type. */
    public static String foreignKey(DynamicObjectType itemType) {
        if (itemType instanceof EntryType) {
            return ((EntryType) itemType).getForeignKey().toLowerCase();
        }
        throw new IllegalStateException("entry type without foreign key: " + itemType.getName());
    }

    /** The rows of an entry table owned by the given key, in store order. */
    public static List<Map<String, Object>> entryRows(DynamicObjectType itemType, Object ownerKey) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (ownerKey == null) {
            return rows;
        }
        String fk = foreignKey(itemType);
        Object owner = key(ownerKey);
        for (Map<String, Object> r : table(tableOf(itemType)).values()) {
            if (owner.equals(key(r.get(fk)))) {
                rows.add(r);
            }
        }
        return rows;
    }

    // ------------------------------------------------------------------ reading

    /** A whole object of the type from its row: simple values, reference keys (loaded lazily), entry rows. */
    public static synchronized DynamicObject read(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        fill(obj, type, row);
        return obj;
    }

    private static void fill(DynamicObject obj, DynamicObjectType type, Map<String, Object> row) {
        Object id = row.get("fid");
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if ("id".equalsIgnoreCase(name)) {
                obj.setPkValue(id);
            } else if (p instanceof ICollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                for (Map<String, Object> r : entryRows(itemType, id)) {
                    DynamicObject e = rows.addNew();
                    fill(e, itemType, r);
                }
            } else if (p instanceof IComplexProperty) {
                Object k = row.get(column(p));
                if (!isEmptyKey(k)) {
                    obj.set(name + "_id", k);
                }
            } else {
                Object v = row.get(column(p));
                if (v != null) {
                    obj.set(name, v instanceof LocaleString ? new LocaleString((LocaleString) v) : v);
                }
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
    }

    // ------------------------------------------------------------------ writing

    /** Saves objects with their entries: ids for new objects and rows, header rows merged into the table. */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        ensureLoaded();
        if (objs == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject obj : objs) {
            if (obj != null) {
                DynamicObjectType type = obj.getDynamicObjectType();
                write(obj, type, tableOf(type), null, null);
            }
        }
        return objs;
    }

    private static Object assignId(DynamicObject obj) {
        Object id = key(obj.getPkValue());
        if (isEmptyKey(id)) {
            id = nextId();
            obj.setPkValue(id);
        } else if (id instanceof Long && (Long) id >= nextId) {
            RESERVED.add((Long) id);
        }
        return id;
    }

    private static void write(DynamicObject obj, DynamicObjectType type, String tableName, String fk, Object ownerId) {
        Object id = assignId(obj);
        Map<Object, Map<String, Object>> table = table(tableName);
        Map<String, Object> row = table.get(id);
        if (row == null) {
            row = new LinkedHashMap<>();
        }
        row.put("fid", id);
        List<IDataEntityProperty> entries = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if ("id".equalsIgnoreCase(name)) {
                continue;
            }
            if (p instanceof ICollectionProperty) {
                entries.add(p);
            } else if (p instanceof IComplexProperty) {
                Object k = key(obj.getRefKey(name));
                row.put(column(p), k == null ? 0L : k);
            } else {
                Object v = obj.get(name);
                if (v instanceof java.util.Map) {
                    v = new LocaleString((java.util.Map<?, ?>) v);
                } else if (v instanceof java.util.Date) {
                    v = new java.util.Date(((java.util.Date) v).getTime());
                }
                row.put(column(p), v);
            }
        }
        if (fk != null) {
            row.put(fk, ownerId);
            table.remove(id); // rows of an entry keep the collection's order
        }
        table.put(id, row);
        obj.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : entries) {
            DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
            String itemTable = tableOf(itemType);
            String itemFk = foreignKey(itemType);
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
            Set<Object> kept = new LinkedHashSet<>();
            int seq = 0;
            for (DynamicObject r : rows) {
                kept.add(assignId(r));
                if (itemType.getProperty("seq") != null && r.containsProperty("seq")) {
                    r.set("seq", ++seq); // the platform numbers entry rows on save
                }
            }
            Map<Object, Map<String, Object>> entryTable = table(itemTable);
            for (Iterator<Map<String, Object>> it = entryTable.values().iterator(); it.hasNext();) {
                Map<String, Object> r = it.next();
                if (id.equals(key(r.get(itemFk))) && !kept.contains(key(r.get("fid")))) {
                    deleteEntries(itemType, r.get("fid"));
                    it.remove();
                }
            }
            for (DynamicObject r : rows) {
                write(r, r.getDynamicObjectType() != null ? r.getDynamicObjectType() : itemType, itemTable, itemFk, id);
            }
        }
    }

    /** Deletes the rows of a main entity by key, with their entry rows; returns how many header rows went. */
    public static synchronized int delete(DynamicObjectType type, Collection<?> ids) {
        Map<Object, Map<String, Object>> table = table(tableOf(type));
        int n = 0;
        for (Object id : ids) {
            Object k = key(id);
            if (table.remove(k) != null) {
                n++;
            }
            deleteEntries(type, k);
        }
        return n;
    }

    private static void deleteEntries(DynamicObjectType type, Object ownerId) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                for (Map<String, Object> r : entryRows(itemType, ownerId)) {
                    table(tableOf(itemType)).remove(key(r.get("fid")));
                    deleteEntries(itemType, r.get("fid"));
                }
            }
        }
    }

    // ------------------------------------------------------------------ presets

    @SuppressWarnings("unchecked")
    private static void loadPresets() {
        Map<String, List<Map<String, Object>>> presets = EntityMetadataCache.getPresets();
        if (presets == null) {
            return;
        }
        for (Map.Entry<String, List<Map<String, Object>>> e : presets.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(e.getKey());
            List<DynamicObject> objs = new ArrayList<>();
            for (Map<String, Object> values : e.getValue()) {
                DynamicObject obj = new DynamicObject(type);
                setValues(obj, type, values);
                objs.add(obj);
            }
            save(objs.toArray(new DynamicObject[0]));
        }
    }

    @SuppressWarnings("unchecked")
    private static void setValues(DynamicObject obj, DynamicObjectType type, Map<String, Object> values) {
        for (Map.Entry<String, Object> v : values.entrySet()) {
            IDataEntityProperty p = type.getProperty(v.getKey());
            if ("id".equalsIgnoreCase(v.getKey())) {
                obj.setPkValue(key(v.getValue()));
            } else if (p instanceof ICollectionProperty && v.getValue() instanceof List) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object r : (List<Object>) v.getValue()) {
                    setValues(rows.addNew(), itemType, (Map<String, Object>) r);
                }
            } else if (p instanceof IComplexProperty) {
                obj.set(p.getName() + "_id", key(v.getValue()));
            } else if (p != null) {
                Object value = v.getValue();
                if (value instanceof Number && BigDecimal.class.equals(p.getPropertyType())) {
                    value = new BigDecimal(value.toString());
                } else if (value instanceof String && LocaleString.class.equals(p.getPropertyType())) {
                    LocaleString text = new LocaleString();
                    text.put("zh_CN", (String) value);
                    value = text;
                }
                obj.set(p.getName(), value);
            } else {
                throw new IllegalStateException("preset of " + type.getName() + " names unknown property " + v.getKey());
            }
        }
    }
}
