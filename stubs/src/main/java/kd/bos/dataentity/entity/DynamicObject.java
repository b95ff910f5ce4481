/** Stand-in of the platform class kd.bos.dataentity.entity.DynamicObject: an object of a DynamicObjectType; set converts values to the property type, references load lazily by key, entries are never null. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class DynamicObject {

    private static final String REF_ID_SUFFIX = "_id";

    private final DynamicObjectType type;
    /** Values by property name; a reference holds the referenced object once known. */
    private final Map<String, Object> values = new HashMap<>();
    /** Keys of references that are not loaded yet. */
    private final Map<String, Object> refKeys = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    /** A new object: "id" 0L, numbers 0, booleans their schema default (else false), text null, dates null, multilang empty, refs null, entries empty. */
    public DynamicObject(DynamicObjectType type) {
        if (type == null) {
            throw new IllegalArgumentException("DynamicObject needs a type");
        }
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty) {
                values.put(p.getName(),
                        new DynamicObjectCollection((DynamicObjectType) ((ICollectionProperty) p).getItemType()));
            } else if (p instanceof DynamicSimpleProperty) {
                values.put(p.getName(), ((DynamicSimpleProperty) p).getDefaultValue());
            } else {
                values.put(p.getName(), null);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    // ---------------------------------------------------------------- get / set

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            IDataEntityProperty ref = refOfIdName(name);
            if (ref == null) {
                throw unknown(name);
            }
            Object key = getRefKey(ref.getName());
            return key == null ? Long.valueOf(0L) : key;
        }
        if (p instanceof IComplexProperty) {
            return getReference((IComplexProperty) p);
        }
        return values.get(p.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            IDataEntityProperty ref = refOfIdName(name);
            if (ref == null) {
                throw unknown(name);
            }
            setReference(ref, value);
            return;
        }
        if (p instanceof IComplexProperty) {
            setReference(p, value);
        } else if (p instanceof ICollectionProperty) {
            setEntries(p, value);
        } else {
            values.put(p.getName(), convert(p, value, values.get(p.getName())));
        }
    }

    /** Stub-only: the key of a reference without loading it (null when there is none). */
    public Object getRefKey(String refProp) {
        IDataEntityProperty p = type.getProperty(refProp);
        if (!(p instanceof IComplexProperty)) {
            throw new RuntimeException("\"" + refProp + "\" is not a reference of " + type.getName());
        }
        Object obj = values.get(p.getName());
        if (obj instanceof DynamicObject) {
            return normalizeKey(((DynamicObject) obj).getPkValue());
        }
        return refKeys.get(p.getName());
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public void setPkValue(Object value) {
        ISimpleProperty pk = type.getPrimaryKey();
        if (pk == null) {
            throw new RuntimeException(type.getName() + " has no primary key");
        }
        set(pk.getName(), value);
    }

    // ---------------------------------------------------------------- typed getters

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            String text = ((ILocaleString) v).getLocaleValue();
            return text == null ? "" : text;
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }

    // ---------------------------------------------------------------- references and entries

    private IDataEntityProperty refOfIdName(String name) {
        if (name == null || !name.endsWith(REF_ID_SUFFIX)) {
            return null;
        }
        IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - REF_ID_SUFFIX.length()));
        return p instanceof IComplexProperty ? p : null;
    }

    private Object getReference(IComplexProperty p) {
        String n = p.getName();
        Object obj = values.get(n);
        if (obj != null) {
            return obj;
        }
        Object key = refKeys.get(n);
        if (key == null) {
            return null;
        }
        DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(key, (DynamicObjectType) p.getComplexType());
        if (loaded != null) {
            values.put(n, loaded);
            refKeys.remove(n);
        }
        return loaded;
    }

    private void setReference(IDataEntityProperty p, Object value) {
        String n = p.getName();
        if (value instanceof DynamicObject) {
            values.put(n, value);
            refKeys.remove(n);
            return;
        }
        values.put(n, null);
        Object key = normalizeKey(value);
        if (key == null) {
            refKeys.remove(n);
        } else {
            refKeys.put(n, key);
        }
    }

    /** A key as the store keeps it (Store.key); null for "no reference" (null, 0, blank). */
    private static Object normalizeKey(Object key) {
        return Store.isEmptyKey(key) ? null : Store.key(key);
    }

    private void setEntries(IDataEntityProperty p, Object value) {
        DynamicObjectCollection own = (DynamicObjectCollection) values.get(p.getName());
        if (value == own) {
            return;
        }
        if (value != null && !(value instanceof Collection)) {
            throw new RuntimeException("entry " + type.getName() + "." + p.getName() + " takes a collection of rows, not "
                    + value.getClass().getName());
        }
        ArrayList<DynamicObject> rows = new ArrayList<>();
        if (value != null) {
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
        own.clear();
        own.addAll(rows);
    }

    // ---------------------------------------------------------------- conversion by property type

    private static Object convert(IDataEntityProperty p, Object value, Object current) {
        Class<?> t = p.getPropertyType();
        if (t == null || t == Object.class) {
            return value;
        }
        if (ILocaleString.class.isAssignableFrom(t)) {
            return toLocaleString(value, current);
        }
        if (t == String.class) {
            return toText(value);
        }
        if (t == Long.class || t == long.class) {
            return toLong(value);
        }
        if (t == Integer.class || t == int.class) {
            return (int) toLong(value);
        }
        if (t == Boolean.class || t == boolean.class) {
            return toBoolean(value);
        }
        if (Date.class.isAssignableFrom(t)) {
            return toDate(value);
        }
        if (t == BigDecimal.class) {
            return value == null ? BigDecimal.ZERO : toDecimal(value);
        }
        return value;
    }

    private static Object toLocaleString(Object value, Object current) {
        if (value == null) {
            return new LocaleString();
        }
        if (value == current) {
            return current;
        }
        if (value instanceof Map) {
            return new LocaleString((Map<?, ?>) value);
        }
        LocaleString ls = current instanceof LocaleString ? (LocaleString) current : new LocaleString();
        ls.setLocaleValue(toText(value));
        return ls;
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof ILocaleString) {
            String text = ((ILocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof CharSequence) {
            String s = value.toString().trim();
            if (s.isEmpty()) {
                return 0L;
            }
            if ("true".equalsIgnoreCase(s)) {
                return 1L;
            }
            if ("false".equalsIgnoreCase(s)) {
                return 0L;
            }
            try {
                return new BigDecimal(s).longValue();
            } catch (NumberFormatException e) {
                throw new RuntimeException("\"" + s + "\" is not a number", e);
            }
        }
        throw new RuntimeException("cannot convert " + value.getClass().getName() + " to a number");
    }

    private static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0d;
        }
        String s = value.toString().trim();
        if (s.equals("1") || s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.isEmpty() || s.equals("0") || s.equalsIgnoreCase("false")) {
            return false;
        }
        throw new RuntimeException("\"" + s + "\" is not a boolean");
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        throw new RuntimeException("cannot convert " + value.getClass().getName() + " to a date");
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new RuntimeException("\"" + s + "\" is not a decimal", e);
        }
    }

    private RuntimeException unknown(String name) {
        return new RuntimeException("Property \"" + name + "\" does not exist in " + type.getName());
    }
}
