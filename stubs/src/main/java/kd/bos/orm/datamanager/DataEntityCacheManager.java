/** Stand-in of the platform class kd.bos.orm.datamanager.DataEntityCacheManager: the stand-in keeps no entity cache, so removing does nothing. */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {
    private final IDataEntityType type;

    public DataEntityCacheManager(IDataEntityType type) {
        this.type = type;
    }

    public void removeByDt() {
        // no entity cache in the stand-in: loads always read the store
    }

    public void removeByPrimaryKey(Object... pks) {
        // no entity cache in the stand-in: loads always read the store
    }
}
