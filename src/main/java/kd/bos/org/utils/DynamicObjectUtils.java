/*
 * Copies field values between DynamicObjects by matching or remapped names, loads entity metadata
 * and runtime types, and writes history records in batches. Every copy overload ends in the
 * four-argument copy. That copy clears the target's primary key and rebuilds entry collections row
 * by row through copyEntryEntity, which calls copy again for each row. The public saveHistory
 * splits ids into batches with BaseBatchHandler. For each batch it loads the objects, has a caller
 * callback build history objects, and saves them; on any exception it retries with a type limited
 * to non-extension fields.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.IBaseCallbackHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityObjectReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 类 <code>DynamicObjectUtils</code> 提供 DynamicObject 常用的操作。
 * 
 **/
@SdkPublic
public class DynamicObjectUtils {
	private static final Log logger = LogFactory.getLog(DynamicObjectUtils.class);

    /**
     * <p>
     * 将 fromObj 与 toObj 相同名称的字段值拷贝到 toObj 中
     * </p>
     *
     * @param fromObj
     *            数据来源
     * @param toObj
     *            复制目标，需要存储数据的 DynamicObject
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj) {
        copy(fromObj, toObj, null, null);
    }

    /**
     * <p>
     * 将 fromObj 与 toObj 相同名称的字段值拷贝到 toObj 中
     * </p>
     *
     * @param fromObj
     *            数据来源
     * @param toObj
     *            复制目标，需要存储数据的 DynamicObject
     * @param ignoreKeys
     *            不需要拷贝的字段，即toObj中本身存在的字段，可以不拷贝
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys) {
        copy(fromObj, toObj, ignoreKeys, null);
    }

    /**
     * <p>
     * 将 fromObj 与 toObj 相同名称的字段值拷贝到 toObj 中
     * </p>
     * 
     * @param fromObj
     *            数据来源
     * @param toObj
     *            复制目标，需要存储数据的 DynamicObject
     * @param transKeyMap
     *            来源字段名到目标字段名的映射
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Map<String, String> transKeyMap) {
        copy(fromObj, toObj, null, transKeyMap);
    }

    /**
     * <p>
     * 将 fromObj 与 toObj 相同名称的字段值拷贝到 toObj 中
     * </p>
     *
     * @param fromObj
     *            数据来源
     * @param toObj
     *            复制目标，需要存储数据的 DynamicObject
     * @param ignoreKeys
     *            不需要拷贝的字段，即toObj中本身存在的字段，可以不拷贝
     * @param transKeyMap
     *            来源字段名到目标字段名的映射
     */
    public static void copy(DynamicObject fromObj, DynamicObject toObj, Set<String> ignoreKeys, Map<String, String> transKeyMap) {
        // A null source or target does nothing, and so does a type with no properties on either
        // side.
        if (fromObj == null || toObj == null) {
            return;
        }
        final DataEntityPropertyCollection fromPros = fromObj.getDataEntityType().getProperties();
        if (fromPros == null || fromPros.size() == 0) {
            return;
        }
        final DataEntityPropertyCollection toPros = toObj.getDataEntityType().getProperties();
        if (toPros == null || toPros.size() == 0) {
            return;
        }
        final HashSet<String> fromPsSet = new HashSet<>(fromPros.size());
        for (IDataEntityProperty pro : fromPros) {
            fromPsSet.add(pro.getName());
        }
        final HashSet<String> toPsSet = new HashSet<>(fromPros.size());
        for (IDataEntityProperty pro : toPros) {
            toPsSet.add(pro.getName());
        }

        // The target's primary key is cleared further down rather than copied, so the copy does
        // not carry the source's id; when the target type has no primary key, nothing is cleared.
        ISimpleProperty primaryKeyObj = toObj.getDataEntityType().getPrimaryKey();
        String primaryKey = "";
        if (primaryKeyObj != null) {
            primaryKey = primaryKeyObj.getName();
        }
        // An empty map lets the loop below call get without a null check.
        if (transKeyMap == null) {
            transKeyMap = new HashMap<>(0);
        }

        for (IDataEntityProperty pro : fromPros) {
            String toProName = pro.getName();
            String fromProName = toProName;
            // A mapping takes precedence over ignoreKeys, and ignoreKeys is matched against source
            // names. With transKeyMap {"name"->"title"} and ignoreKeys {"name"}, source "name" is
            // still copied into target "title".
            String customKey = transKeyMap.get(fromProName);
            if (StringUtils.isNotBlank(customKey)) {
                toProName = customKey;
            } else if (ignoreKeys != null && ignoreKeys.contains(toProName)) {
                continue;
            }
            // Skips a source field whose target name, mapped or not, is not a property of the
            // target type, such as a mapping to a field the target lacks.
            if (!fromPsSet.contains(fromProName) || !toPsSet.contains(toProName)) {
                continue;
            }
            // The check runs after mapping, so a source field mapped onto the target's key field
            // also ends up null.
            if (toProName.equals(primaryKey)) {
                // 主键设置为空
                toObj.set(toProName,  null);
                continue;
            }
            Object value = fromObj.get(fromProName);
            // An entry collection is not assigned by reference. Its rows are rebuilt in the
            // target's own row type, and the same ignoreKeys and transKeyMap apply at every
            // nesting level.
            if (value instanceof DynamicObjectCollection) {
                // 如果是分录
                DynamicObjectCollection toEntity = copyEntryEntity(value, toObj ,toProName ,ignoreKeys ,transKeyMap);
                toObj.set(toProName, toEntity);
            } else {
                toObj.set(toProName, value);
            }
        }
    }

	/**
	 * Replaces the contents of the target's existing collection with new rows of the target row
	 * type, each filled by copy, which also clears each row's primary key. When the target yields
	 * no collection under that name, nothing is built and null is returned for copy to set.
	 */
	private static DynamicObjectCollection copyEntryEntity(Object value, DynamicObject toObj, String toProName, Set<String> ignoreKeys
			,Map<String, String> transKeyMap) {
		DynamicObjectCollection fromEntity = (DynamicObjectCollection) value;
		
		// 获取toObj的分录
		DynamicObjectCollection toEntity =  toObj.getDynamicObjectCollection(toProName);
		if (toEntity != null) {
			// Existing target rows are discarded, so the target ends with one row per source row.
			toEntity.clear();
			// 获取分录的行类型
			DynamicObjectType entityType = toEntity.getDynamicObjectType();
		    for (DynamicObject baseEntry : fromEntity) {
		        DynamicObject newEntry = new DynamicObject(entityType);
		        copy(baseEntry, newEntry ,ignoreKeys ,transKeyMap);
		        toEntity.add(newEntry);
		    }
		}
	    return toEntity;
	}
	
	
	/**
	 * <p>
	 * 获取单据的实体元数据
	 * </p>
	 *
	 * @param entityNumber
	 *            单据编码
	 */
	public static EntityMetadata getEntityMetadata(String entityNumber) {
		// Reads only the dentityid field of the cached entity object for this number, then loads
		// the runtime entity metadata by that id; it returns null when the cache has no entry.
		List<String> fields = new ArrayList<>(1);
		fields.add("dentityid");
		Map<Object, DynamicObject> entityMap = EntityObjectReader.loadEntityObjectsFromCache(fields, new String[] {entityNumber});
		if (CollectionUtils.isEmpty(entityMap)) {
			return null;
		}
		// Only one number was requested, so the first entry is the one for entityNumber.
		DynamicObject entityObject = entityMap.entrySet().iterator().next().getValue();
		String id = entityObject.getString("dentityid");
        return (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
	}

	/**
	 * <p>
	 * 获取动态对象的元数据。
	 * </p>
	 *
	 * @param entityNumber
	 *            单据编码
	 * @param includeExtendProp
	 *            是否包含扩展字段
	 */
	public static DynamicObjectType getDynamicObjectType(String entityNumber, boolean includeExtendProp) {
		// With extension fields, the type of a freshly created empty object is used; the same type
		// is the fallback when no metadata is found.
		if (includeExtendProp) {
			return BusinessDataServiceHelper.newDynamicObject(entityNumber).getDynamicObjectType();
		}
		EntityMetadata entityMetadata = getEntityMetadata(entityNumber);
		if (entityMetadata == null) {
			return BusinessDataServiceHelper.newDynamicObject(entityNumber).getDynamicObjectType();
		}
		// Otherwise it builds a sub-type restricted to the keys of items not marked as extensions.
		List<EntityItem<?>> items = entityMetadata.getItems();
		Set<String> select = new HashSet<>(items.size()); 
		for (EntityItem item : items) {
            if (!item.isExt()) {
                select.add(item.getKey());
            }
        }
		return EntityMetadataCache.getSubDataEntityType(entityNumber, select);
	}

	public static void saveHistory(String entityNumber, List<Long> ids, IBaseCallbackHandler copyHandler) {
		saveHistory(entityNumber, ids, copyHandler, null);
	}

	/**
	 * Null or empty ids do nothing. copyHandler receives the loaded objects and the extension
	 * flag, and must return a DynamicObject array. If both the full and the reduced attempt throw,
	 * the batch is logged and skipped, and its exception does not leave the batch.
	 */
	public static void saveHistory(String entityNumber, List<Long> ids, IBaseCallbackHandler copyHandler, IBaseCallbackHandler historyHandler) {
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}
		BaseBatchHandler.handle(ids, list -> {
			DynamicObject[] historyArr = null;
			try {
				historyArr = saveHistory(entityNumber, list, copyHandler, true);
			} catch (Exception e) {
				// 包含扩展字段保存失败时，改为不含扩展字段重试
				try {
					historyArr = saveHistory(entityNumber, list, copyHandler, false);
				} catch (Exception e2) {
					logger.info(entityNumber + "：保存历史数据发生异常：" + e2.getMessage());
				}
			}
			// historyHandler receives the batch's ids and the saved array; it is skipped when an
			// attempt returned null because nothing loaded or the callback produced nothing.
			if (historyHandler != null && historyArr != null) {
				historyHandler.handle(list, historyArr);
			}
		});
	}
	
	/**
	 * Returns null without saving when no objects load or the callback returns nothing. A null
	 * return does not trigger the caller's retry; only an exception does.
	 */
	private static DynamicObject[] saveHistory(String entityNumber, List<Long> ids, IBaseCallbackHandler handler, boolean includeExtendProp) {
		DynamicObjectType dynamicObjectType = getDynamicObjectType(entityNumber, includeExtendProp);
		DynamicObject[] objArr = BusinessDataServiceHelper.load(ids.toArray(new Object[ids.size()]), dynamicObjectType);
		if (objArr == null || objArr.length == 0) {
			logger.info(entityNumber + "：查询不到数据，生成历史失败：" + ids);
			return null;
		}
		// A callback result of another type throws ClassCastException here, which the caller
		// catches and answers with the reduced-type retry.
		DynamicObject[] historyArr = (DynamicObject[]) handler.handle(objArr, includeExtendProp);
		if (historyArr == null || historyArr.length == 0) {
			logger.info(entityNumber + "：复制生成历史记录失败：" + ids);
			return null;
		}
		return (DynamicObject[]) SaveServiceHelper.save(historyArr);
	}
	
}
