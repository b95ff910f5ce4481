package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
        String structure = StringUtils.isBlank(structureAlias) ? STRUCTURE : structureAlias;
        return structure + ".sortcode,number";
    }

    /**
     * 保存来自云之家的组织：生成组织及其行政组织视图（01）的组织结构
     * <pre>
     * 上级组织按上级云之家组织Id查找：先找本次新增的组织，再找已有的组织；
     * 没有上级云之家组织Id的组织挂在根组织下，还没有根组织时第一个作为根组织；
     * 已存在相同云之家组织Id的组织不重复新增；上级组织找不到时全部不保存。
     * </pre>
     * 
     * @param orgUnits 云之家组织
     * @return true：保存成功；false：保存失败
     */
    public static boolean addOrgUnit(List<OrgUnit> orgUnits) {
        if (Utils.isListEmpty(orgUnits)) {
            return false;
        }
        DynamicObject viewObj = QueryServiceHelper.queryOne("bos_org_viewschema", "id",
            new QFilter[] {new QFilter("number", "=", ADMIN_VIEW_NUMBER)});
        if (viewObj == null) {
            log.info("组织新增失败：行政组织视图不存在。");
            return false;
        }
        long viewId = viewObj.getLong("id");

        // 待新增的组织，按云之家组织Id去重，跳过已经存在的组织
        Map<String, OrgUnit> unitMap = new LinkedHashMap<>(orgUnits.size());
        for (OrgUnit orgUnit : orgUnits) {
            if (orgUnit == null || StringUtils.isBlank(orgUnit.getFyzjorgid())) {
                log.info("组织新增失败：云之家组织Id不能为空。");
                return false;
            }
            unitMap.putIfAbsent(orgUnit.getFyzjorgid(), orgUnit);
        }
        unitMap.keySet().removeAll(queryAdminStructureByYzjOrgId(new ArrayList<>(unitMap.keySet())).keySet());
        if (unitMap.isEmpty()) {
            return true;
        }

        // 已有的上级组织结构和根组织结构
        List<String> parentYzjOrgIds = new ArrayList<>();
        for (OrgUnit orgUnit : unitMap.values()) {
            String parentYzjOrgId = orgUnit.getParentYzjOrgid();
            if (StringUtils.isNotBlank(parentYzjOrgId) && !unitMap.containsKey(parentYzjOrgId)) {
                parentYzjOrgIds.add(parentYzjOrgId);
            }
        }
        Map<String, DynamicObject> existsParentMap = queryAdminStructureByYzjOrgId(parentYzjOrgIds);
        DynamicObject rootStructureObj = queryRootStructure();
        ParentStructure rootParent = rootStructureObj == null ? null : ParentStructure.of(rootStructureObj);
        DynamicObject adminBizObj = getBizNumberMap().get(ADMIN_VIEW_NUMBER);

        // 按上级在前的顺序生成组织
        List<DynamicObject> newOrgList = new ArrayList<>(unitMap.size());
        Map<String, ParentStructure> newParentMap = new HashMap<>(unitMap.size());
        Set<Long> parentOrgIds = new HashSet<>();
        Set<Long> existsParentIds = new HashSet<>();
        List<OrgUnit> pendingList = new ArrayList<>(unitMap.values());
        while (!pendingList.isEmpty()) {
            List<OrgUnit> nextList = new ArrayList<>(pendingList.size());
            for (OrgUnit orgUnit : pendingList) {
                String parentYzjOrgId = orgUnit.getParentYzjOrgid();
                ParentStructure parent;
                if (StringUtils.isBlank(parentYzjOrgId)) {
                    parent = rootParent;
                } else if (newParentMap.containsKey(parentYzjOrgId)) {
                    parent = newParentMap.get(parentYzjOrgId);
                } else if (existsParentMap.containsKey(parentYzjOrgId)) {
                    parent = ParentStructure.of(existsParentMap.get(parentYzjOrgId));
                } else if (unitMap.containsKey(parentYzjOrgId)) {
                    // 上级组织还未生成
                    nextList.add(orgUnit);
                    continue;
                } else {
                    log.info("组织新增失败：找不到上级组织，云之家组织Id：" + parentYzjOrgId);
                    return false;
                }
                DynamicObject orgObj = genOrgObject(orgUnit, viewId, parent, adminBizObj);
                newOrgList.add(orgObj);
                ParentStructure newParent = ParentStructure.of(orgObj.getDynamicObjectCollection(STRUCTURE).get(0),
                    orgObj.getLong("id"));
                newParentMap.put(orgUnit.getFyzjorgid(), newParent);
                if (parent == null) {
                    // 没有根组织时，第一个无上级的组织作为根组织
                    rootParent = newParent;
                } else {
                    parentOrgIds.add(parent.getOrgId());
                    if (parent.isExists()) {
                        existsParentIds.add(parent.getOrgId());
                    }
                }
            }
            if (nextList.size() == pendingList.size()) {
                log.info("组织新增失败：组织的上级关系存在循环。");
                return false;
            }
            pendingList = nextList;
        }
        for (DynamicObject orgObj : newOrgList) {
            setLeaf(orgObj.getDynamicObjectCollection(STRUCTURE).get(0), !parentOrgIds.contains(orgObj.getLong("id")));
        }

        TXHandle h = TX.required();
        try {
            SaveServiceHelper.save(newOrgList.toArray(new DynamicObject[0]));
            updateExistsParentLeaf(existsParentIds, viewId);
        } catch (Exception e) {
            log.error("保存云之家组织失败：" + e.getMessage(), e);
            h.markRollback();
            return false;
        } finally {
            h.close();
        }
        return true;
    }

    /**
     * 按云之家组织Id查询行政组织视图的组织结构
     */
    private static Map<String, DynamicObject> queryAdminStructureByYzjOrgId(List<String> yzjOrgIds) {
        Map<String, DynamicObject> structureMap = new HashMap<>(yzjOrgIds.size());
        if (yzjOrgIds.isEmpty()) {
            return structureMap;
        }
        QFilter viewFilter = new QFilter("view.number", "=", ADMIN_VIEW_NUMBER);
        QFilter yzjFilter = new QFilter("yzjorgid", "in", yzjOrgIds);
        DynamicObjectCollection structureCol = QueryServiceHelper.query("bos_org_structure",
            "id,org,yzjorgid,longnumber,fullname,level", new QFilter[] {viewFilter, yzjFilter});
        for (DynamicObject structureObj : structureCol) {
            structureMap.put(structureObj.getString("yzjorgid"), structureObj);
        }
        return structureMap;
    }

    /**
     * 查询根组织在行政组织视图的组织结构
     */
    private static DynamicObject queryRootStructure() {
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        if (rootOrgId == 0L) {
            return null;
        }
        QFilter viewFilter = new QFilter("view.number", "=", ADMIN_VIEW_NUMBER);
        QFilter orgFilter = new QFilter("org", "=", rootOrgId);
        return QueryServiceHelper.queryOne("bos_org_structure", "id,org,yzjorgid,longnumber,fullname,level",
            new QFilter[] {viewFilter, orgFilter});
    }

    /**
     * 根据云之家组织生成组织及其行政组织视图的组织结构，业务职能为行政组织职能（adminBizObj）
     */
    private static DynamicObject genOrgObject(OrgUnit orgUnit, long viewId, ParentStructure parent,
        DynamicObject adminBizObj) {
        DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_org");
        long orgId = ORM.create().genLongId("bos_org");
        orgObj.set("id", orgId);
        orgObj.set("masterid", orgId);
        orgObj.set("number", orgUnit.getNumber());
        orgObj.set("name", orgUnit.getName());
        orgObj.set("fyzjorgid", orgUnit.getFyzjorgid());
        orgObj.set("fyzjimorted", orgUnit.isFyzjimorted());
        orgObj.set("fisadministrative", orgUnit.isFisadministrative());
        orgObj.set("fisaccounting", orgUnit.isAccounting());
        orgObj.set("enable", orgUnit.getEnable() != EnableEnum.Disable);
        orgObj.set("status", orgUnit.getStatus() == null ? "C" : orgUnit.getStatus().toString());
        if (orgUnit.getOrgpattern() != null) {
            DynamicObject patternObj = QueryServiceHelper.queryOne("bos_org_pattern", "id",
                new QFilter[] {new QFilter("number", "=", orgUnit.getOrgpattern().toString())});
            if (patternObj != null) {
                orgObj.set("orgpattern", patternObj.getLong("id"));
            }
        }
        if (adminBizObj != null) {
            orgObj.set("orgbizfunction", adminBizObj.getLong("id"));
        }
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        orgObj.set("creator", userId);
        orgObj.set("createtime", now);
        orgObj.set("modifier", userId);
        orgObj.set("modifytime", now);

        DynamicObject structureObj = orgObj.getDynamicObjectCollection(STRUCTURE).addNew();
        structureObj.set("seq", 1);
        structureObj.set("view", viewId);
        structureObj.set("vieworg", orgId);
        structureObj.set("yzjorgid", orgUnit.getFyzjorgid());
        structureObj.set("isfreeze", Boolean.FALSE);
        structureObj.set("viewmasterid", orgId);
        structureObj.set("viewcreator", userId);
        structureObj.set("viewcreatetime", now);
        structureObj.set("viewmodifier", userId);
        structureObj.set("viewmodifytime", now);
        int level;
        if (parent == null) {
            level = 1;
            structureObj.set("longnumber", orgUnit.getNumber());
            structureObj.set("fullname", orgUnit.getName());
            structureObj.set("yzjparentorgid", "");
        } else {
            level = parent.getLevel() + 1;
            structureObj.set("viewparent", parent.getOrgId());
            structureObj.set("yzjparentorgid", parent.getYzjOrgId());
            structureObj.set("longnumber", parent.getLongNumber()
                + OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep() + orgUnit.getNumber());
            structureObj.set("fullname", parent.getFullName()
                + OrgUnitServiceHelper.getOrgSeparation().getFullNameSep() + orgUnit.getName());
        }
        structureObj.set("level", level);
        structureObj.set("sortcode", getSortCode(orgUnit.getSortCode(), level));
        return orgObj;
    }

    private static long getSortCode(String sortCode, int level) {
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
        structureObj.set("isleaf", isLeaf);
        structureObj.set("isctrlunit", !isLeaf);
        structureObj.set("isstatsum", !isLeaf);
        structureObj.set("isbizunit", isLeaf);
    }

    /**
     * 已有的上级组织增加了下级，更新为非末级
     */
    private static void updateExistsParentLeaf(Set<Long> parentIds, long viewId) {
        if (parentIds.isEmpty()) {
            return;
        }
        QFilter viewFilter = new QFilter("view", "=", viewId);
        QFilter orgFilter = new QFilter("org", "in", parentIds);
        DynamicObject[] parentArr = BusinessDataServiceHelper.load("bos_org_structure",
            "id,isleaf,isctrlunit,isstatsum,isbizunit", new QFilter[] {viewFilter, orgFilter});
        if (parentArr == null || parentArr.length == 0) {
            return;
        }
        for (DynamicObject parentObj : parentArr) {
            setLeaf(parentObj, false);
        }
        SaveServiceHelper.save(parentArr);
    }

    /**
     * 上级组织结构：本次新增的组织结构或者已有的组织结构
     */
    private static class ParentStructure {
        private final long orgId;
        private final String yzjOrgId;
        private final String longNumber;
        private final String fullName;
        private final int level;
        private final boolean exists;

        private ParentStructure(long orgId, String yzjOrgId, String longNumber, String fullName, int level,
                boolean exists) {
            this.orgId = orgId;
            this.yzjOrgId = yzjOrgId;
            this.longNumber = longNumber;
            this.fullName = fullName;
            this.level = level;
            this.exists = exists;
        }

        /**
         * 已有的上级组织结构（bos_org_structure的查询结果）
         */
        static ParentStructure of(DynamicObject structureObj) {
            return new ParentStructure(structureObj.getLong("org"), structureObj.getString("yzjorgid"),
                structureObj.getString("longnumber"), structureObj.getString("fullname"),
                structureObj.getInt("level"), true);
        }

        /**
         * 本次新增的上级组织结构（组织的structure分录）
         */
        static ParentStructure of(DynamicObject structureObj, long orgId) {
            return new ParentStructure(orgId, structureObj.getString("yzjorgid"),
                structureObj.getString("longnumber"), structureObj.getString("fullname"),
                structureObj.getInt("level"), false);
        }

        long getOrgId() {
            return orgId;
        }

        String getYzjOrgId() {
            return yzjOrgId == null ? "" : yzjOrgId;
        }

        String getLongNumber() {
            return longNumber;
        }

        String getFullName() {
            return fullName;
        }

        int getLevel() {
            return level;
        }

        boolean isExists() {
            return exists;
        }
    }
}
