/** Stand-in of the platform class kd.bos.servicehelper.BusinessDataServiceHelper: loads whole objects (with references and entries) from the in-memory store; "FromCache" reads the same store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // selectFields is ignored in this stub and every property is read from the store, unlike
        // the platform, whose load fills only the listed fields.
        return loadByKeys(Query.matchKeys(entity, filters, orderBy).toArray(), type).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadByKeys(pks, type).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return toMap(load(entity, selectFields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(pks, EntityMetadataCache.getDataEntityType(entity));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return toMap(load(pks, type));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingleFromCache(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingleFromCache(pk, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        // selectFields is dropped here as well, whereas the platform loads only those fields.
        return loadSingleFromCache(pk, entity);
    }

    /** Also used by DynamicObject to resolve a reference; null when the key is missing. */
    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        List<DynamicObject> objs = loadByKeys(new Object[] {pk}, type);
        return objs.isEmpty() ? null : objs.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        List<Object> keys = Query.matchKeys(entity, filters, null);
        return keys.isEmpty() ? null : loadSingleFromCache(keys.get(0), entity);
    }

    private static List<DynamicObject> loadByKeys(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        if (pks == null) {
            return out;
        }
        Map<Object, Map<String, Object>> table = Store.table(Store.tableOf(type));
        for (Object pk : pks) {
            if (Store.isEmptyKey(pk)) {
                continue;
            }
            Map<String, Object> row = table.get(Store.key(pk));
            if (row != null) {
                out.add(Store.read(type, row));
            }
        }
        return out;
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objs) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
