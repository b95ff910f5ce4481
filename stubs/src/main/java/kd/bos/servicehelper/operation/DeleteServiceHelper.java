/** Stand-in of the platform class kd.bos.servicehelper.operation.DeleteServiceHelper: deletes rows (with their entry rows) from the in-memory store. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    /** Deletes the entity's objects that match the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(EntityMetadataCache.getDataEntityType(entity), Query.matchKeys(entity, filters, null));
    }

    /** Deletes the objects with these keys; returns how many. */
    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.delete((DynamicObjectType) type, Arrays.asList(pks));
    }
}
