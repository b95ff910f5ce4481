/*
 * Sorts organization structure rows per view and, when saving, regenerates each row and shifts the
 * long number and full name of stored rows below it. sort groups the structure rows of the given
 * entities by view, keeping only views in validateViewIds. It orders each group with OrgTreeOrder,
 * stores the result in the shared OrgOpContext and collects every non-root parent id. build then
 * loads the stored structure rows of those parents in one query and walks each ordered map,
 * recursing through each entry's "children" key. Each entry gets a "structure.viewparent" key that
 * holds its parent's structure row, or null.
 */
package kd.bos.org.opplugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.opplugin.OrgOperationUtils;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgChangeDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.OrgTreeOrder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgSorter {

    private static final Log logger = LogFactory.getLog(OrgSorter.class);

    private final OrgOpContext orgOpContext;
    private final ExtendedDataEntity[] dataEntities;
    /**
     * Only structure rows whose view id is in this set are sorted; an empty set makes sort return
     * at once without touching the context.
     */
    private final Set<Long> validateViewIds;
    /**
     * When true, each ordered entry is regenerated and the stored rows below it are renumbered;
     * when false, current rows are only recorded as parents for later lookups.
     */
    private final boolean validateAndSave;

    public OrgSorter(OrgOpContext orgOpContext, ExtendedDataEntity[] dataEntities, Set<Long> validateViewIds, boolean validateAndSave) {
        this.orgOpContext = orgOpContext;
        this.dataEntities = dataEntities;
        this.validateViewIds = validateViewIds;
        this.validateAndSave = validateAndSave;
    }

    public void sort() {
        if (validateViewIds.isEmpty()) {
            return;
        }
        logger.info("【组织排序处理】执行组织结构排序：" + dataEntities.length);
        Map<Long, List<Map<String, Object>>> allViewStructureMap = new HashMap<>(64);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            long id = orgObj.getLong("id");
            // Each entity is registered in the shared context by org id, and build later fetches
            // the entity from there by the id kept in the org map.
            orgOpContext.getDataEntityMap().put(id, dataEntity);
            DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
            for (DynamicObject structureObj : structureObjCol) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                if (viewObj == null) {
                    continue;
                }
                long viewId = viewObj.getLong("id");
                if (!validateViewIds.contains(viewId)) {
                    continue;
                }
                // Rows are grouped by view, so one org with rows in two checked views adds one map
                // to each list.
                List<Map<String, Object>> orgMapList = allViewStructureMap.computeIfAbsent(viewId, k -> new ArrayList<>());
                Map<String, Object> orgMap = new HashMap<>(16);
                orgMapList.add(orgMap);
                orgMap.put("id", id);
                // A row without a view parent keeps parentId 0, which marks a root and is left out
                // of the parent ids collected below.
                long parentId = 0;
                DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
                if (parentObj != null) {
                    parentId = parentObj.getLong("id");
                }
                orgMap.put("parentId", parentId);
                orgMap.put("structure", structureObj);
            }
        }

        Set<Long> parentIds = new HashSet<>(64);
        Map<Long, Map<Object, Map<String, Object>>> viewSortedOrgMap = orgOpContext.getViewSortedOrgMap();
        for (Map.Entry<Long, List<Map<String, Object>>> viewStructEntry : allViewStructureMap.entrySet()) {
            OrgTreeOrder orgTreeOrder = new OrgTreeOrder(viewStructEntry.getValue());
            Map<Object, Map<String, Object>> sortedOrgMap = orgTreeOrder.order();
            Long viewId = viewStructEntry.getKey();
            // The ordered result is kept in the context's per-view map, and build later follows
            // the "children" key of these entries.
            viewSortedOrgMap.put(viewId, sortedOrgMap);
            for (Map.Entry<Object, Map<String, Object>> orgEntry : sortedOrgMap.entrySet()) {
                Map<String, Object> orgMap = orgEntry.getValue();
                long parentId = (Long) orgMap.get("parentId");
                if (parentId != 0) {
                    parentIds.add(parentId);
                }
            }
        }
        // build iterates the whole context map, which includes any views stored in it before this
        // call.
        build(viewSortedOrgMap, parentIds);
    }

    private void build(Map<Long, Map<Object, Map<String, Object>>> viewSortedOrgMap, Set<Long> parentIds) {
        // Stored structure rows of all collected parents are loaded in one query, grouped by view
        // and then by org id.
        Map<Long, Map<Long, DynamicObject>> viewParentStructureMap = getParentStructure(parentIds);

        for (Map.Entry<Long, Map<Object, Map<String, Object>>> viewEntry : viewSortedOrgMap.entrySet()) {
            Map<Object, Map<String, Object>> sortedOrgMap = viewEntry.getValue();
            for (Map.Entry<Object, Map<String, Object>> orgEntry : sortedOrgMap.entrySet()) {
                Map<String, Object> orgMap = orgEntry.getValue();
                // For a view with no loaded parents, a new empty map is made for each top-level
                // entry and not kept, so parents recorded into it in validate-only mode are
                // visible only within that entry's subtree.
                Map<Long, DynamicObject> parentStructureMap = viewParentStructureMap.getOrDefault(viewEntry.getKey(), new HashMap<>(64));
                build(orgMap, parentStructureMap);
                buildSubOrg(orgMap, parentStructureMap);
            }
        }
    }

    /**
     * With saving on, regenerates one ordered entry and renumbers stored rows below it; otherwise
     * records the entry as a parent. Either way it then stores the parent's row under
     * "structure.viewparent", or null when the parent is not in the map.
     */
    private void build(Map<String, Object> orgMap, Map<Long, DynamicObject> parentStructureMap) {
        Long id = (Long) orgMap.get("id");
        DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
        if (validateAndSave) {
            // The stored row of this org is present when the org is itself a parent of some sorted
            // org, and it supplies the values from before this save.
            DynamicObject oldStructureObj = parentStructureMap.get(id);
            if (oldStructureObj == null) {
                // 不在已查询的上级结构中时，沿用当前结构
                oldStructureObj = structureObj;
            }
            // Old long number and full name are read before the entry is regenerated. The full
            // name is copied into a separate LocaleString, so the snapshot stays fixed if the
            // row's locale object is changed in place.
            String oldLongNumber = oldStructureObj.getString("longnumber");
            ILocaleString oldFullName = copyOldFullName(oldStructureObj.getLocaleString("fullname"));

            ExtendedDataEntity dataEntity = orgOpContext.getDataEntityMap().get(id);
            OrgOperationUtils.generateStructureEntry(dataEntity.getDataEntity(), structureObj, parentStructureMap, orgOpContext);

            // 调整下级组织的结构
            generateSubStructureEntry(oldLongNumber, structureObj, oldFullName, parentStructureMap);
        } else {
            // In validate-only mode the current row becomes the parent row that this org's
            // children find in the lookup below.
            parentStructureMap.put(id, structureObj);
        }

        DynamicObject parentStructureObj = null;
        // The lookup runs after this entry's own handling, so it sees rows recorded or regenerated
        // earlier in the walk.
        DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
        if (parentObj != null) {
            parentStructureObj = parentStructureMap.get(parentObj.getLong("id"));
        }
        orgMap.put("structure.viewparent", parentStructureObj);
    }

    /**
     * A null full name becomes an empty LocaleString, so the caller always gets a non-null
     * snapshot.
     */
    private ILocaleString copyOldFullName(ILocaleString localeString) {
        ILocaleString oldLocaleString = new LocaleString();
        if (null != localeString) {
            oldLocaleString.putAll(localeString);
        }
        return oldLocaleString;
    }

    /**
     * Moves the long number and full name prefixes of every row in the parent map that lies below
     * this org. For example, with separator ".", old "01.02" and new "01.05" turn "01.02.03" into
     * "01.05.03" and set level 3. Only rows already loaded into the map are adjusted.
     */
    private void generateSubStructureEntry(String oldLongNumber, DynamicObject structureObj, ILocaleString oldFullNameLocale, Map<Long, DynamicObject> parentStructureMap) {
        // A blank old long number leaves no prefix to match, so nothing is moved.
        if (StringUtils.isBlank(oldLongNumber)) {
            return;
        }
        OrgChangeDataProvider changeDataProvider = new OrgChangeDataProvider();
        String newLongNumber = structureObj.getString("longnumber");
        OrgChangeData longNumChangeData = changeDataProvider.getChangeData(oldLongNumber, newLongNumber);
        ILocaleString newFullNameLocale = structureObj.getLocaleString("fullname");
        OrgChangeData fullNameChangeData = changeDataProvider.getChangeData(oldFullNameLocale, newFullNameLocale);
        // When neither the long number nor the full name changed, the rows below keep their
        // values.
        if (longNumChangeData == null && fullNameChangeData == null) {
            return;
        }

        OrgSeparation orgSeparation = OrgUnitServiceHelper.getOrgSeparation();
        String longNumberSep = orgSeparation.getLongNumberSep();
        String fullNameSep = orgSeparation.getFullNameSep();
        // The separator is appended so that "01.02" matches "01.02.03" but not "01.020".
        String oldLongNumberPre = oldLongNumber + longNumberSep;
        for (Map.Entry<Long, DynamicObject> entry : parentStructureMap.entrySet()) {
            DynamicObject parentStructure = entry.getValue();
            String longNumber = parentStructure.getString("longnumber");
            ILocaleString fullNameLocale = parentStructure.getLocaleString("fullname");
            if (longNumber != null && longNumber.startsWith(oldLongNumberPre)) {
                String newLongNumberPre = newLongNumber + longNumberSep;
                longNumber = newLongNumberPre + longNumber.substring(oldLongNumberPre.length());
                for (Map.Entry<String, String> fullNameEntry : fullNameLocale.entrySet()) {
                    String lang = fullNameEntry.getKey();
                    String fullName = fullNameEntry.getValue();
                    // Each language uses the old and new full name of that same language plus the
                    // full-name separator; a value that does not start with the old prefix is kept
                    // as it is.
                    String oldFullNamePre = oldFullNameLocale.get(lang) + fullNameSep;
                    String newFullNamePre = newFullNameLocale.get(lang) + fullNameSep;
                    fullNameLocale.put(lang, fullName.startsWith(oldFullNamePre) ? newFullNamePre + fullName.substring(oldFullNamePre.length()) : fullName);
                }
                parentStructure.set("longnumber", longNumber);
                parentStructure.set("fullname", fullNameLocale);
                // Level is the number of segments. Pattern.quote makes split treat the separator
                // literally, because split takes a regular expression.
                parentStructure.set("level", longNumber.split(Pattern.quote(longNumberSep)).length);
            }
        }
    }


    /**
     * Walks the children depth first, handling each child before its own children, with the same
     * parent map throughout.
     */
    private void buildSubOrg(Map<String, Object> orgMap, Map<Long, DynamicObject> parentStructureMap) {
        Map<Object, Map<String, Object>> childrenMap = (Map) orgMap.get("children");
        if (CollectionUtils.isEmpty(childrenMap)) {
            return;
        }
        for (Map.Entry<Object, Map<String, Object>> subOrgEntry : childrenMap.entrySet()) {
            Map<String, Object> subOrgMap = subOrgEntry.getValue();
            build(subOrgMap, parentStructureMap);
            buildSubOrg(subOrgMap, parentStructureMap);
        }
    }

    /**
     * Returns view id to (org id to stored structure row) for the given parents across all of
     * their views; an empty query result gives an empty map.
     */
    private Map<Long, Map<Long, DynamicObject>> getParentStructure(Set<Long> parentIds) {
        Map<Long, Map<Long, DynamicObject>> viewStructureObjMap = new HashMap<>(64);
        QFilter orgFilter = new QFilter("id", "in", parentIds);
        QFilter[] filters = new QFilter[]{orgFilter};
        DynamicObject[] orgObjArr = OrgOperationUtils.getOrderOrgObject(filters);
        if (orgObjArr == null || orgObjArr.length == 0) {
            return new HashMap<>(0);
        }
        for (DynamicObject orgObj : orgObjArr) {
            long id = orgObj.getLong("id");
            DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
            for (DynamicObject structureObj : structureCol) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                if (viewObj == null) {
                    continue;
                }
                long viewId = viewObj.getLong("id");
                Map<Long, DynamicObject> structureMap = viewStructureObjMap.computeIfAbsent(viewId, k -> new HashMap<>(64));
                structureMap.put(id, structureObj);
            }
        }
        return viewStructureObjMap;
    }
}
