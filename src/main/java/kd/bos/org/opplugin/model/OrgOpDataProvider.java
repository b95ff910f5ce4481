/*
 * Loads three lookup tables lazily and keeps them for the life of one instance: organization views
 * keyed by id from bos_org_viewschema, business functions keyed by id from bos_org_biz, and the
 * enabled languages as code to name. Each getter fills its field on its first call and returns the
 * same map on later calls, so an instance shared across one operation reads each source once.
 * getViewByStructure and getViewDynamicObjectByBizId both read through the view map. loadById
 * turns a cache result keyed by primary key into an ordered map keyed by the long id.
 */
package kd.bos.org.opplugin.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织操作的数据提供者：组织视图、业务职能和启用的语言，每个操作上下文首次使用时加载一次
 *
 */
public class OrgOpDataProvider {

    /**
     * 视图ID -> 视图
     */
    private Map<Long, DynamicObject> viewDynamicObjectMap;
    /**
     * 业务职能ID -> 业务职能
     */
    private Map<Long, DynamicObject> bizMap;
    /**
     * 启用的语言编码 -> 语言名称
     */
    private Map<String, String> languageNameMap;

    /**
     * 所有的组织视图
     *
     * @return 视图ID -> 视图（bos_org_viewschema）
     */
    public Map<Long, DynamicObject> getViewDynamicObjectMap() {
        // Only null triggers loading, and loadById returns an empty map rather than null, so an
        // entity with no rows is not queried again.
        if (viewDynamicObjectMap == null) {
            viewDynamicObjectMap = loadById("bos_org_viewschema");
        }
        return viewDynamicObjectMap;
    }

    /**
     * 组织结构分录所在的视图
     *
     * @param structureObj 组织结构分录
     * @return 视图，分录没有视图时返回null
     */
    public DynamicObject getViewByStructure(DynamicObject structureObj) {
        DynamicObject viewObj = structureObj.getDynamicObject("view");
        if (viewObj == null) {
            return null;
        }
        // The map entry is the object loaded from the cache and is preferred over the entry's own
        // reference. When the id is not in the map, the reference from the entry is returned
        // instead of null.
        DynamicObject loadedViewObj = getViewDynamicObjectMap().get(viewObj.getLong("id"));
        return loadedViewObj == null ? viewObj : loadedViewObj;
    }

    /**
     * 业务职能下的所有视图
     *
     * @param bizId 业务职能ID
     * @return 视图类型为该业务职能的视图
     */
    public List<DynamicObject> getViewDynamicObjectByBizId(long bizId) {
        List<DynamicObject> viewObjList = new ArrayList<>();
        // This scans every view on each call. The result follows the map's insertion order and is
        // a new list that the caller may change.
        for (DynamicObject viewObj : getViewDynamicObjectMap().values()) {
            DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
            // Views without treetypeid are skipped, so an unset business function never matches,
            // not even for bizId 0.
            if (bizObj != null && bizObj.getLong("id") == bizId) {
                viewObjList.add(viewObj);
            }
        }
        return viewObjList;
    }

    /**
     * 所有的业务职能
     *
     * @return 业务职能ID -> 业务职能（bos_org_biz）
     */
    public Map<Long, DynamicObject> getBizMap() {
        if (bizMap == null) {
            bizMap = loadById("bos_org_biz");
        }
        return bizMap;
    }

    /**
     * 启用的语言
     *
     * @return 语言编码 -> 语言名称
     */
    public Map<String, String> getLanguageNameMap() {
        if (languageNameMap == null) {
            // A null result is replaced by an empty map, so callers need no null check. The empty
            // map is cached like a real result.
            Map<String, String> enableLangMap = BaseUtils.getEnableLangMap();
            languageNameMap = enableLangMap == null ? new LinkedHashMap<>(0) : enableLangMap;
        }
        return languageNameMap;
    }

    private Map<Long, DynamicObject> loadById(String entityName) {
        // No filter is given, so every object of the entity is read. The source map is keyed by an
        // Object primary key, so each id is re-read as a long, keeping the source's iteration
        // order.
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(entityName, (QFilter[]) null);
        Map<Long, DynamicObject> idObjMap = new LinkedHashMap<>(objMap == null ? 0 : objMap.size());
        if (objMap == null) {
            return idObjMap;
        }
        for (DynamicObject obj : objMap.values()) {
            idObjMap.put(obj.getLong("id"), obj);
        }
        return idObjMap;
    }
}
