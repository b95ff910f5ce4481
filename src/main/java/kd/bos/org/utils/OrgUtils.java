/*
 * Static helpers over the organization entities: a map of business functions keyed by number, the
 * order-by string for organization tree queries, and the import of a batch of OrgUnit records
 * identified by their yzjorgid. addOrgUnit first loads the existing administrative-view (01)
 * structure entries for the ids involved, plus the root organization's entry. It then makes
 * repeated passes over the pending units, creating each unit whose parent is already known, so
 * parents are built before children. genOrgObject builds a bos_org object with one structure entry
 * derived from its parent's entry. setLeaf keeps the four leaf-related flags consistent, and at
 * the end the new objects and the existing parents whose flags changed are saved.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.OrgUnit;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织工具类：业务职能、组织树排序字段、保存云之家组织
 */
public class OrgUtils {

    private static final Log log = LogFactory.getLog(OrgUtils.class);

    /** 行政组织视图编码，也是行政组织职能编码 */
    private static final String ADMIN_VIEW_NUMBER = "01";
    /** 组织结构分录 */
    private static final String STRUCTURE = "structure";

    /**
     * 获取全部业务职能
     * 
     * @return key：业务职能编码，value：业务职能（id、fnumber、fname）
     */
    public static Map<String, DynamicObject> getBizNumberMap() {
        // An empty QFilter array applies no condition, so every business function is read. If two
        // rows share an fnumber, the later row replaces the earlier one in the map.
        DynamicObjectCollection bizCol = QueryServiceHelper.query("bos_org_biz", "id,fnumber,fname", new QFilter[0]);
        Map<String, DynamicObject> bizNumberMap = new LinkedHashMap<>(bizCol.size());
        for (DynamicObject bizObj : bizCol) {
            bizNumberMap.put(bizObj.getString("fnumber"), bizObj);
        }
        return bizNumberMap;
    }

    /**
     * 获取组织树（bos_org查询）的排序字段：先按组织结构的排序号，再按组织编码
     * 
     * @param structureAlias 组织结构分录的标识，为空时取“structure”
     * @return 逗号分隔的排序字段，也可作为查询字段
     */
    public static String getOrgTreeOrderByFields(String structureAlias) {
        // Example: null or blank gives "structure.sortcode,number", and "st" gives
        // "st.sortcode,number".
        String structure = StringUtils.isBlank(structureAlias) ? STRUCTURE : structureAlias;
        return structure + ".sortcode,number";
    }

    /**
     * 保存来自云之家的组织：生成组织及其行政组织视图（01）的组织结构
     * <pre>
     * 上级组织按上级云之家组织Id查找：先找本次新增的组织，再找已有的组织；没有上级云之家组织Id的组织挂在根组织下；
     * 已存在相同云之家组织Id的组织不重复新增；云之家组织Id为空或上级组织找不到时全部不保存。
     * </pre>
     * 
     * @param orgUnits 云之家组织
     * @return true：保存成功；false：保存失败
     */
    public static boolean addOrgUnit(List<OrgUnit> orgUnits) {
        // These ids (each unit's own id and its parent's id) limit the query for existing
        // structures. The capacity is doubled because each unit adds up to two ids. A blank own id
        // aborts the whole batch before anything is queried or saved.
        List<String> yzjOrgIds = new ArrayList<>(orgUnits.size() * 2);
        for (OrgUnit orgUnit : orgUnits) {
            if (StringUtils.isBlank(orgUnit.getFyzjorgid())) {
                log.info("组织新增失败：云之家组织Id不能为空。");
                return false;
            }
            yzjOrgIds.add(orgUnit.getFyzjorgid());
            if (StringUtils.isNotBlank(orgUnit.getParentYzjOrgid())) {
                yzjOrgIds.add(orgUnit.getParentYzjOrgid());
            }
        }
        // The 01 view must exist, because its id is read directly from the query result.
        long viewId = QueryServiceHelper.queryOne("bos_org_viewschema", "id",
            new QFilter[] {new QFilter("number", "=", ADMIN_VIEW_NUMBER)}).getLong("id");
        // 已有的组织结构，key：云之家组织Id，根组织的key为空串
        Map<String, DynamicObject> structureMap = new HashMap<>(yzjOrgIds.size());
        // orgIdMap uses the same keys as structureMap and gives the bos_org id behind each entry,
        // which becomes the new entry's viewparent.
        Map<String, Long> orgIdMap = new HashMap<>(yzjOrgIds.size());
        QFilter viewFilter = new QFilter("view", "=", viewId);
        // A null key makes loadStructure key each row by its own yzjorgid. The second call stores
        // the root organization's entry under the empty string, which is the key used below for
        // units without a parent id.
        loadStructure(structureMap, orgIdMap, null, new QFilter("yzjorgid", "in", yzjOrgIds), viewFilter);
        loadStructure(structureMap, orgIdMap, "", new QFilter("org", "=", OrgUnitServiceHelper.getRootOrgId()),
            viewFilter);
        // This is null when no business function has number 01, and genOrgObject then leaves
        // orgbizfunction unset.
        DynamicObject adminBizObj = getBizNumberMap().get(ADMIN_VIEW_NUMBER);

        // 按上级在前的顺序生成组织
        List<DynamicObject> newOrgList = new ArrayList<>(orgUnits.size());
        // This collects existing parents loaded from the database whose leaf flags change. New
        // parents are saved with newOrgList instead. Because it is a set, a parent with several
        // new children is added once.
        Set<DynamicObject> existsParentSet = new HashSet<>();
        List<OrgUnit> pendingList = new ArrayList<>(orgUnits);
        // Each pass creates every pending unit whose parent is now known and defers the rest.
        // Example: for the list C (parent B), B (parent A), A (parent already stored), the first
        // pass creates A, the second creates B and the third creates C.
        while (!pendingList.isEmpty()) {
            List<OrgUnit> nextList = new ArrayList<>(pendingList.size());
            for (OrgUnit orgUnit : pendingList) {
                // Units whose yzjorgid already has an entry are skipped, whether the entry was
                // loaded from the database or created earlier in this batch, so a duplicate in the
                // input creates one organization.
                if (structureMap.containsKey(orgUnit.getFyzjorgid())) {
                    // 已存在的组织不重复新增
                    continue;
                }
                // A blank parent id maps to the empty key, which holds the root organization's
                // entry.
                String parentYzjOrgId = StringUtils.isBlank(orgUnit.getParentYzjOrgid()) ? ""
                    : orgUnit.getParentYzjOrgid();
                DynamicObject parentObj = structureMap.get(parentYzjOrgId);
                // Only a named parent that is still missing defers the unit. With the empty key
                // and no root entry loaded, parentObj is null and the unit is created at level 1
                // with no parent.
                if (parentObj == null && !parentYzjOrgId.isEmpty()) {
                    // 上级组织还未生成
                    nextList.add(orgUnit);
                    continue;
                }
                DynamicObject orgObj = genOrgObject(orgUnit, viewId, parentObj, orgIdMap.get(parentYzjOrgId),
                    adminBizObj);
                newOrgList.add(orgObj);
                // Registering the new entry lets later units in this pass or the next one use it
                // as their parent. get(0) is the single entry that genOrgObject added.
                structureMap.put(orgUnit.getFyzjorgid(), orgObj.getDynamicObjectCollection(STRUCTURE).get(0));
                orgIdMap.put(orgUnit.getFyzjorgid(), orgObj.getLong("id"));
                if (parentObj != null) {
                    // The parent gains a child, so it stops being a leaf. For a parent created in
                    // this batch, this changes the entry already held in newOrgList.
                    setLeaf(parentObj, false);
                    if (parentObj.getDataEntityState().getFromDatabase()) {
                        existsParentSet.add(parentObj);
                    }
                }
            }
            // Equal sizes mean every pending unit was deferred and no progress is possible. The
            // batch is then abandoned with nothing saved, and the log names only the first
            // unresolved parent id.
            if (nextList.size() == pendingList.size()) {
                log.info("组织新增失败：找不到上级组织，云之家组织Id：" + nextList.get(0).getParentYzjOrgid());
                return false;
            }
            pendingList = nextList;
        }
        // New organizations are saved first, in parent-before-child order, and the changed
        // existing parents are saved afterwards in a separate call.
        SaveServiceHelper.save(newOrgList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(existsParentSet.toArray(new DynamicObject[0]));
        return true;
    }

    /**
     * 加载行政组织视图的组织结构，按云之家组织Id（key为空时）或指定的key记录组织结构和组织Id
     */
    private static void loadStructure(Map<String, DynamicObject> structureMap, Map<String, Long> orgIdMap, String key,
        QFilter... filters) {
        for (DynamicObject structureObj : BusinessDataServiceHelper.load("bos_org_structure",
            "org,yzjorgid,longnumber,fullname,level,isleaf,isctrlunit,isstatsum,isbizunit", filters)) {
            // Example: with key "" the root's row is stored under "" whatever its yzjorgid. With a
            // null key each row goes under its own yzjorgid, and rows that share one overwrite
            // each other.
            String yzjOrgId = key == null ? structureObj.getString("yzjorgid") : key;
            structureMap.put(yzjOrgId, structureObj);
            orgIdMap.put(yzjOrgId, structureObj.getLong("org_id"));
        }
    }

    /**
     * 根据云之家组织生成组织及其行政组织视图的组织结构，业务职能为行政组织职能（adminBizObj）
     */
    private static DynamicObject genOrgObject(OrgUnit orgUnit, long viewId, DynamicObject parentObj, Long parentOrgId,
        DynamicObject adminBizObj) {
        DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
        // The id is generated before saving so that the entry's vieworg and the caller's orgIdMap
        // can use it right away.
        long orgId = ORM.create().genLongId("bos_org");
        orgObj.set("id", orgId);
        orgObj.set("number", orgUnit.getNumber());
        orgObj.set("name", orgUnit.getName());
        orgObj.set("fyzjorgid", orgUnit.getFyzjorgid());
        orgObj.set("fyzjimorted", orgUnit.isFyzjimorted());
        orgObj.set("fisadministrative", orgUnit.isFisadministrative());
        // Any enable value other than Disable, null included, gives true. A null status on the
        // next line becomes "C".
        orgObj.set("enable", orgUnit.getEnable() != EnableEnum.Disable);
        orgObj.set("status", orgUnit.getStatus() == null ? "C" : orgUnit.getStatus().toString());
        if (adminBizObj != null) {
            orgObj.set("orgbizfunction", adminBizObj.getLong("id"));
        }

        DynamicObject structureObj = orgObj.getDynamicObjectCollection(STRUCTURE).addNew();
        structureObj.set("view", viewId);
        structureObj.set("vieworg", orgId);
        structureObj.set("yzjorgid", orgUnit.getFyzjorgid());
        String longNumber = orgUnit.getNumber();
        String fullName = orgUnit.getName();
        int level = 1;
        if (parentObj != null) {
            // Example: a parent with longnumber P, fullname F and level 2, and a unit with number
            // N, give longnumber P+sep+N, fullname F+sep+name and level 3, where sep is the
            // separator from getOrgSeparation. Without a parent, the unit's own number and name
            // stand alone at level 1.
            structureObj.set("viewparent", parentOrgId);
            structureObj.set("yzjparentorgid", parentObj.getString("yzjorgid"));
            longNumber = parentObj.getString("longnumber") + OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep()
                + longNumber;
            fullName = parentObj.getString("fullname") + OrgUnitServiceHelper.getOrgSeparation().getFullNameSep()
                + fullName;
            level = parentObj.getInt("level") + 1;
        }
        structureObj.set("longnumber", longNumber);
        structureObj.set("fullname", fullName);
        structureObj.set("level", level);
        structureObj.set("sortcode", getSortCode(orgUnit.getSortCode(), level));
        // A new organization has no children yet, so it starts as a leaf and business unit rather
        // than a control or summary unit.
        setLeaf(structureObj, true);
        return orgObj;
    }

    private static long getSortCode(String sortCode, int level) {
        // A numeric sort code from the source is used after trimming, so " 12 " gives 12. A blank
        // or non-numeric code falls back to a generated code for the level, and a non-numeric one
        // is also logged.
        if (StringUtils.isNotBlank(sortCode)) {
            try {
                return Long.parseLong(sortCode.trim());
            } catch (NumberFormatException e) {
                log.info("云之家组织的顺序号不是数字：" + sortCode);
            }
        }
        return OrgViewUtils.getNewOrgSortCode(level);
    }

    private static void setLeaf(DynamicObject structureObj, boolean isLeaf) {
        // isleaf and isbizunit take the given value, while isctrlunit and isstatsum take its
        // opposite. Passing true gives a leaf business unit, and passing false gives a control and
        // summary unit.
        structureObj.set("isleaf", isLeaf);
        structureObj.set("isctrlunit", !isLeaf);
        structureObj.set("isstatsum", !isLeaf);
        structureObj.set("isbizunit", isLeaf);
    }
}
