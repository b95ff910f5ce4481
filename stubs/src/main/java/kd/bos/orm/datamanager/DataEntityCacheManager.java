/** Stand-in of the platform class kd.bos.orm.datamanager.DataEntityCacheManager: the stand-in keeps no entity cache, so removing does nothing. */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    public DataEntityCacheManager(IDataEntityType type) {
    }

    public void removeByDt() {
        // no entity cache in the stand-in: loads always read the store
    }

    public void removeByPrimaryKey(Object... pks) {
        // no entity cache in the stand-in: loads always read the store
    }
}
