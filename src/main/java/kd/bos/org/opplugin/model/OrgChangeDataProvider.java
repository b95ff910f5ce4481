/*
 * Records old/new value pairs per organization in a nested map keyed by org id, entity ("org" or
 * "structure"), category, view id (0 for org level) and property name, and tracks which view ids
 * received changes. getChangeData decides whether two values differ: DynamicObject references are
 * compared by primary key and map values as locale strings. The put methods store only non-null
 * changes. convertToOperationParam exposes the maps for passing as an operation parameter, and
 * parseFromOperationParam rebuilds them from the JSON string form, turning string keys and Integer
 * values back into longs. Getters return the live internal collections, so callers share and can
 * modify this state.
 */
package kd.bos.org.opplugin.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.utils.IBaseCallbackHandler;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;

public class OrgChangeDataProvider {

    public Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> getData() {
        return data;
    }

    public Set<Long> getAddNewOrgIds() {
        return addNewOrgIds;
    }

    public Set<Long> getChangedViewIds() {
        return changedViewIds;
    }

    public List<OrgChangeData> getRootChangeDataList() {
        return rootChangeDataList;
    }

    /**
     * Org-level properties are stored under entity "org" with view id 0; an unknown id or property
     * gives null.
     */
    public OrgChangeData getOrgProperty(long id, String property) {
        return getProperties(id, 0L, "org").get(property);
    }

    public OrgChangeData getStructureProperty(long id, long viewId, String property) {
        return getProperties(id, viewId, "structure").get(property);
    }

    /**
     * Reads one structure category, such as "property", "add" or "delete", as a map of view id to
     * properties.
     */
    public Map<Long, Map<String, OrgChangeData>> getViewChangeData(long id, String category) {
        return getViewChangeData(id, "structure", category);
    }

    /**
     * A missing level yields a new empty map that is not attached to the data, so writing into it
     * changes nothing.
     */
    private Map<String, OrgChangeData> getProperties(long id, long viewId, String entity) {
        Map<Long, Map<String, OrgChangeData>> viewMap = getViewChangeData(id, entity, "property");
        Map<String, OrgChangeData> proMap = viewMap.get(viewId);
        return proMap == null ? new HashMap<>(0) : proMap;
    }

    private Map<Long, Map<String, OrgChangeData>> getViewChangeData(long id, String entity, String category) {
        Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> dataMap = data.get(id);
        if (dataMap == null) {
            return new HashMap<>(0);
        }
        Map<String, Map<Long, Map<String, OrgChangeData>>> entityMap = dataMap.get(entity);
        if (entityMap == null) {
            return new HashMap<>(0);
        }
        Map<Long, Map<String, OrgChangeData>> viewMap = entityMap.get(category);
        return viewMap == null ? new HashMap<>(0) : viewMap;
    }

    /**
     * The values are compared first; when they are unchanged, nothing is stored and null is
     * returned.
     */
    public OrgChangeData putOrgChangeData(long id, String property, Object oldValue, Object newValue) {
        return putOrgChangeData(id, property, getChangeData(oldValue, newValue));
    }

    public OrgChangeData putOrgChangeData(long id, String property, OrgChangeData orgChangeData) {
        return putChangeData(id, 0L, "org", "property", property, orgChangeData);
    }

    public OrgChangeData putStructureChangeData(long id, long viewId, String property, Object oldValue, Object newValue) {
        return putStructureChangeData(id, viewId, property, getChangeData(oldValue, newValue));
    }

    public OrgChangeData putStructureChangeData(long id, long viewId, String property, OrgChangeData orgChangeData) {
        return putChangeData(id, viewId, "structure", "property", property, orgChangeData);
    }

    /**
     * A null change is ignored. Otherwise missing levels are created, any entry for the same
     * property is replaced, and the view id is marked changed, including 0 for org-level changes.
     */
    private OrgChangeData putChangeData(long id, long viewId, String entity, String category, String property, OrgChangeData orgChangeData) {
        if (orgChangeData == null) {
            return null;
        }
        Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>> dataMap = data.computeIfAbsent(id, v -> new HashMap<>(8));
        Map<String, Map<Long, Map<String, OrgChangeData>>> entityMap = dataMap.computeIfAbsent(entity, v -> new HashMap<>(64));
        Map<Long, Map<String, OrgChangeData>> viewMap = entityMap.computeIfAbsent(category, v -> new HashMap<>(64));
        Map<String, OrgChangeData> proMap = viewMap.computeIfAbsent(viewId, v -> new HashMap<>(64));
        proMap.put(property, orgChangeData);
        changedViewIds.add(viewId);
        return orgChangeData;
    }

    /**
     * Structure rows without an owning org or a view are skipped.
     */
    public void modifyView(DynamicObject structureObj, boolean isAddView) {
        DynamicObject orgObj = structureObj.getDynamicObject("vieworg");
        if (orgObj == null) {
            return;
        }
        DynamicObject viewObj = structureObj.getDynamicObject("view");
        if (viewObj == null) {
            return;
        }
        modifyView(orgObj.getLong("id"), viewObj.getLong("id"), structureObj, isAddView);
    }

    /**
     * Snapshots four properties of the row, each with equal old and new values, under the add or
     * delete category. These go straight to putChangeData, so they are stored even though nothing
     * differs. A row without a view parent records parent id 0.
     */
    public void modifyView(long id, long viewId, DynamicObject structureObj, boolean isAddView) {
        long parentId = 0L;
        DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
        if (parentObj != null) {
            parentId = parentObj.getLong("id");
        }
        modifyView(id, viewId, "viewparent", new OrgChangeData(parentId, parentId), isAddView);

        String longNumber = structureObj.getString("longnumber");
        modifyView(id, viewId, "longnumber", new OrgChangeData(longNumber, longNumber), isAddView);

        Boolean isLeaf = structureObj.getBoolean("isleaf");
        modifyView(id, viewId, "isleaf", new OrgChangeData(isLeaf, isLeaf), isAddView);

        Boolean isFreeze = structureObj.getBoolean("isfreeze");
        modifyView(id, viewId, "isfreeze", new OrgChangeData(isFreeze, isFreeze), isAddView);
    }

    public void modifyView(long id, long viewId, String property, OrgChangeData orgChangeData, boolean isAddView) {
        // true selects the "add" category and false selects "delete".
        modifyView(id, viewId, property, orgChangeData, isAddView ? "add" : "delete");
    }

    public void modifyView(long id, long viewId, String property, OrgChangeData orgChangeData, String operation) {
        putChangeData(id, viewId, "structure", operation, property, orgChangeData);
    }

    /**
     * Bundles the live data map and the two id sets under "data", "view" and "addnew", the same
     * keys that parseFromOperationParam reads back.
     */
    public Map<String, Object> convertToOperationParam() {
        Map<String, Object> orgChangeDataMap = new HashMap<>(4);
        orgChangeDataMap.put("data", getData());
        orgChangeDataMap.put("view", getChangedViewIds());
        orgChangeDataMap.put("addnew", getAddNewOrgIds());
        return orgChangeDataMap;
    }

    /**
     * A null string returns false at once. Otherwise the result reports whether a "data" entry was
     * present, and the view and new-org ids are added to the existing sets either way.
     */
    public boolean parseFromOperationParam(String orgChangeDataParam) {
        if (orgChangeDataParam == null) {
            return false;
        }
        Map<String, Object> orgChangeDataMap = SerializationUtils.fromJsonString(orgChangeDataParam, Map.class);
        boolean isCompared = parseFromOperationParam(orgChangeDataMap);
        parseLongParam((Collection) orgChangeDataMap.get("view"), getChangedViewIds());
        parseLongParam((Collection) orgChangeDataMap.get("addnew"), getAddNewOrgIds());
        return isCompared;
    }

    /**
     * An id that is not a Long is converted through its text, so Integer 5 or "5" both become 5L.
     */
    private void parseLongParam(Collection<Object> sourceIds, Collection<Long> targetIds) {
        if (sourceIds == null) {
            return;
        }
        for (Object id : sourceIds) {
            if (id instanceof Long) {
                targetIds.add((Long) id);
            } else {
                targetIds.add(Long.valueOf(id.toString()));
            }
        }
    }

    private boolean parseFromOperationParam(Map<String, Object> orgChangeDataMap) {
        // After the JSON round trip every map key is a string, so org and view ids are parsed back
        // with Long.parseLong.
        Map<String, Map<String, Map<String, Map<String, Map<String, Map<String, Object>>>>>> data = (Map) orgChangeDataMap.get("data");
        if (data == null) {
            return false;
        }
        for (Map.Entry<String, Map<String, Map<String, Map<String, Map<String, Map<String, Object>>>>>> orgEntry : data.entrySet()) {
            long id = Long.parseLong(orgEntry.getKey());
            Map<String, Map<String, Map<String, Map<String, Map<String, Object>>>>> entityMap = orgEntry.getValue();
            for (Map.Entry<String, Map<String, Map<String, Map<String, Map<String, Object>>>>> entityEntry : entityMap.entrySet()) {
                parseFromOperationOrgParam(id, entityEntry.getKey(), entityEntry.getValue());
            }
        }
        return true;
    }

    /**
     * The category key decides where each change goes. "add" and "delete" become view changes; any
     * other category is stored as a property, at org level for entity "org" and under the
     * structure view otherwise.
     */
    private void parseFromOperationOrgParam(long id, String entity, Map<String, Map<String, Map<String, Map<String, Object>>>> dataMap) {
        for (Map.Entry<String, Map<String, Map<String, Map<String, Object>>>> typeEntry : dataMap.entrySet()) {
            String operationType = typeEntry.getKey();
            // The handler receives the view id, the property name and the change in that order,
            // matching the handle call in the loop below.
            parseFromOperationParam(typeEntry.getValue(), params -> {
                int index = 0;
                long viewId = (Long) params[index++];
                String property = (String) params[index++];
                OrgChangeData orgChangeData = (OrgChangeData) params[index++];
                if ("add".equals(operationType)) {
                    modifyView(id, viewId, property, orgChangeData, true);
                } else if ("delete".equals(operationType)) {
                    modifyView(id, viewId, property, orgChangeData, false);
                } else if ("org".equals(entity)) {
                    putOrgChangeData(id, property, orgChangeData);
                } else {
                    putStructureChangeData(id, viewId, property, orgChangeData);
                }
                return null;
            });
        }
    }

    /**
     * Calls the handler once per view and property, rebuilding each change from its "oldValue" and
     * "newValue" entries.
     */
    private void parseFromOperationParam(Map<String, Map<String, Map<String, Object>>> viewChangeMap, IBaseCallbackHandler handler) {
        for (Map.Entry<String, Map<String, Map<String, Object>>> entry : viewChangeMap.entrySet()) {
            long viewId = Long.parseLong(entry.getKey());
            Map<String, Map<String, Object>> propertyMap = entry.getValue();
            for (Map.Entry<String, Map<String, Object>> propEntry : propertyMap.entrySet()) {
                Map<String, Object> valueMap = propEntry.getValue();
                Object oldValue = valueMap.get("oldValue");
                // Integer values are widened to Long, so a parsed 7 becomes 7L and compares equal
                // to values stored as Long.
                if (oldValue instanceof Integer) {
                    oldValue = Long.valueOf(oldValue.toString());
                }
                Object newValue = valueMap.get("newValue");
                if (newValue instanceof Integer) {
                    newValue = Long.valueOf(newValue.toString());
                }
                handler.handle(viewId, propEntry.getKey(), new OrgChangeData(oldValue, newValue));
            }
        }
    }

    /**
     * Returns null when the values are the same, else a pair of them. If either side is a
     * DynamicObject, primary keys are compared; if either side is a map, locale strings are
     * compared; anything else uses Objects.equals, so 1L against 2L gives (1, 2) and "A" against
     * "A" gives null.
     */
    public OrgChangeData getChangeData(Object oldValue, Object newValue) {
        if (oldValue instanceof DynamicObject || newValue instanceof DynamicObject) {
            return getDynamicObjectChangeData(oldValue, newValue);
        }
        if (isChanged(oldValue, newValue)) {
            return new OrgChangeData(oldValue, newValue);
        }
        return null;
    }

    private boolean isChanged(Object oldValue, Object newValue) {
        if (oldValue instanceof Map || newValue instanceof Map) {
            return isLocaleStringChanged(oldValue, newValue);
        }
        return !Objects.equals(oldValue, newValue);
    }

    private OrgChangeData getDynamicObjectChangeData(Object oldValue, Object newValue) {
        DynamicObject oldDynamicObject = (DynamicObject) oldValue;
        DynamicObject newDynamicObject = (DynamicObject) newValue;
        Object oldPk = null;
        if (oldDynamicObject != null) {
            oldPk = oldDynamicObject.getPkValue();
        }
        Object newPk = null;
        if (newDynamicObject != null) {
            newPk = newDynamicObject.getPkValue();
        }
        // A missing side is treated as 0 when the other key is a Long, so null against an object
        // with key 5L gives (0, 5), while null against key 0L counts as unchanged.
        if (oldPk == null) {
            if (newPk instanceof Long) {
                oldPk = 0L;
            }
        } else if (newPk == null) {
            if (oldPk instanceof Long) {
                newPk = 0L;
            }
        }
        if (Objects.equals(oldPk, newPk)) {
            return null;
        } else {
            return new OrgChangeData(oldPk, newPk);
        }
    }

    /**
     * Only the new value's languages are checked, skipping "GLang" and blank values, so dropping
     * or blanking a language is not a change: old {lang1: A, lang2: B} against new {lang1: A}
     * gives false. A null on either side counts as a change.
     */
    private boolean isLocaleStringChanged(Object oldValue, Object newValue) {
        boolean isLocaleStringChanged = false;
        if (oldValue == null || newValue == null) {
            isLocaleStringChanged = true;
        } else {
            Set<Map.Entry<String, String>> toEntries = ((Map) newValue).entrySet();
            for (Map.Entry<String, String> nameEntry : toEntries) {
                if ("GLang".equals(nameEntry.getKey())) {
                    continue;
                }
                if (StringUtils.isNotBlank(nameEntry.getValue()) && !nameEntry.getValue().equals(((Map) oldValue).get(nameEntry.getKey()))) {
                    isLocaleStringChanged = true;
                    break;
                }
            }
        }
        return isLocaleStringChanged;
    }

    /**
     * Holds every view id passed to putChangeData, with 0 used for org-level changes.
     */
    private final Set<Long> changedViewIds = new HashSet<Long>(64);
    private final Set<Long> addNewOrgIds = new HashSet<Long>();
    private final List<OrgChangeData> rootChangeDataList = new ArrayList<OrgChangeData>(64);
    /**
     * Nested as org id, entity name, category, view id, then property name to its change.
     */
    private final Map<Long, Map<String, Map<String, Map<Long, Map<String, OrgChangeData>>>>> data = new HashMap<>();

}
