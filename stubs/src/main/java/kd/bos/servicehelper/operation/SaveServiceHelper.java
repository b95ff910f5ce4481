/** Stand-in of the platform class kd.bos.servicehelper.operation.SaveServiceHelper: writes objects and their entry rows into the in-memory store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {

    /** Gives new objects and rows ids, writes them (removed entry rows are deleted), returns the same objects. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        return Store.save(objs);
    }
}
