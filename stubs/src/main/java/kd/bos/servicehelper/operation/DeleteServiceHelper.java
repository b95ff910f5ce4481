/** Stand-in of the platform class kd.bos.servicehelper.operation.DeleteServiceHelper: deletes rows (with their entry rows) from the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {

    /** Deletes the entity's objects that match the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(EntityMetadataCache.getDataEntityType(entity), Query.matchKeys(entity, filters, null));
    }
}
