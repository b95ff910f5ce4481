/*
 * Evicts real-time cached rows of a data entity, either all of them or only those with given
 * primary keys, by resolving the entity's metadata through EntityMetadataCache and handing it to a
 * DataEntityCacheManager.
 */
package kd.bos.org.manager;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datamanager.DataEntityCacheManager;

public class CacheManager {

	/**
	 * 删除数据实体实时缓存数据
	 * 
	 * @param entityId 数据实体标识
	 */
	public static void removeCache(String entityId) {
		// A blank entity id is ignored, so no metadata lookup or eviction happens.
		if (StringUtils.isBlank(entityId)) {
			return;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
		cacheManager.removeByDt();
	}

	/**
	 * 根据主键删除数据实体实时缓存数据
	 * 
	 * @param entityId 数据实体标识
	 * @param keys     主键值
	 */
	public static void removeCacheByPrimaryKey(String entityId, Object... keys) {
		// Only a null keys array returns early; an empty array is still passed on.
		if (StringUtils.isBlank(entityId) || keys == null) {
			return;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
		cacheManager.removeByPrimaryKey(keys);
	}

}
