/*
 * Static queries over the organization structure and relation entities. The root organization id
 * comes from a cache; on a miss it is taken from the top-level entries of the administrative view
 * (01) and cached, and getTreeRootNodeById uses it as its default root. The business-function
 * checks match structure rows in a default view whose tree type equals the function number. The
 * two delegation lookups share getRelationOrgs, which filters bos_org_orgrelation on one side and
 * returns the ids on the other side. getParentIdBySelfOrOrgUnitView walks parent links in the
 * business-unit view (15) to find the nearest ancestor present in a given view.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.cache.BaseOrgCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织服务帮助类：根组织、组织分隔符、业务职能组织、组织委托关系、视图上级、组织树根节点
 */
public class OrgUnitServiceHelper {

    private static final Log log = LogFactory.getLog(OrgUnitServiceHelper.class);

    /** 行政组织视图编码 */
    private static final String ADMIN_VIEW_NUMBER = "01";
    /** 业务单元视图编码 */
    private static final String ORG_UNIT_VIEW_NUMBER = "15";
    /** 组织结构实体 */
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    /** 组织委托关系实体 */
    private static final String ENTITY_ORG_RELATION = "bos_org_orgrelation";

    /**
     * 获取组织的长编码和长名称分隔符
     * 
     * @return 组织分隔符
     */
    public static OrgSeparation getOrgSeparation() {
        // Each call returns a new instance, from which callers read the long-number and full-name
        // separators.
        return new OrgSeparation();
    }

    /**
     * 获取根组织Id：行政组织视图（01）中没有上级的组织，结果保存在根组织缓存中
     * 
     * @return 根组织Id，没有根组织时返回0
     */
    public static long getRootOrgId() {
        // The cache holds the id as a string. A blank value, or null from a failed cache read,
        // counts as a miss.
        String rootOrg = getRootOrgFromCache();
        if (StringUtils.isNotBlank(rootOrg)) {
            return Long.parseLong(rootOrg);
        }

        QFilter viewFilter = new QFilter("view.number", "=", ADMIN_VIEW_NUMBER);
        // Top level means parent 0 or a null parent. Together with the view filter, the condition
        // is view 01 AND (parent = 0 OR parent is null).
        QFilter parentFilter = new QFilter("parent", "=", 0L);
        parentFilter.or(QFilter.isNull("parent"));
        QFilter[] filters = {viewFilter, parentFilter};
        // Sorting by level makes the first row the shallowest match when several entries have no
        // parent.
        DynamicObjectCollection orgCol = QueryServiceHelper.query(ENTITY_ORG_STRUCTURE, "org", filters, "level");
        // When nothing matches, the method returns 0 and caches nothing, so later calls query
        // again.
        if (orgCol == null || orgCol.isEmpty()) {
            return 0L;
        }
        long rootOrgId = orgCol.get(0).getLong("org");
        putRootOrgToCache(rootOrgId);
        return rootOrgId;
    }

    /**
     * A cache failure is logged and treated as a miss, so getRootOrgId still falls back to the
     * database.
     */
    private static String getRootOrgFromCache() {
        try {
            return BaseOrgCache.getRootOrg();
        } catch (RuntimeException e) {
            // 当前数据中心为空时不使用缓存
            log.info("读取根组织缓存失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * A failed write is only logged, and the id just found is still returned.
     */
    private static void putRootOrgToCache(long rootOrgId) {
        try {
            BaseOrgCache.putRootOrg(rootOrgId);
        } catch (RuntimeException e) {
            log.info("保存根组织缓存失败：" + e.getMessage());
        }
    }

    /**
     * 获取具有指定业务职能的组织过滤条件（bos_org）：组织在该职能的默认视图中有组织结构
     * 
     * @param orgFunction 业务职能编码，如“01”行政组织
     * @return bos_org的过滤条件：id in (具有该职能的组织Id)
     */
    public static QFilter getBizOrgFilter(String orgFunction) {
        // No organization is given, so this matches every structure row in a default view of this
        // tree type. The set keeps an organization with several rows once, in first-seen order.
        QFilter[] filters = getOrgFunctionFilters(orgFunction, null);
        DynamicObjectCollection orgCol = QueryServiceHelper.query(ENTITY_ORG_STRUCTURE, "org", filters);
        Set<Long> orgIds = new LinkedHashSet<>(orgCol.size());
        for (DynamicObject org : orgCol) {
            orgIds.add(org.getLong("org"));
        }
        return new QFilter("id", "in", orgIds);
    }

    /**
     * 判断组织是否具有指定业务职能：组织在该职能的默认视图中有组织结构
     * 
     * @param orgId 组织Id
     * @param orgFunction 业务职能编码
     * @return 具有该职能时返回true
     */
    public static boolean checkOrgFunction(long orgId, String orgFunction) {
        // A blank function gives false without running a query.
        if (StringUtils.isBlank(orgFunction)) {
            return false;
        }
        return QueryServiceHelper.exists(ENTITY_ORG_STRUCTURE, getOrgFunctionFilters(orgFunction, orgId));
    }

    private static QFilter[] getOrgFunctionFilters(String orgFunction, Long orgId) {
        QFilter viewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", orgFunction);
        // When orgId is null, the third slot holds null instead of an organization filter.
        QFilter orgFilter = orgId == null ? null : new QFilter("org", "=", orgId);
        return new QFilter[] {viewFilter, treeTypeFilter, orgFilter};
    }

    /**
     * 获取组织委托关系中，由指定组织（fromorg）委托出去的全部组织（toorg）
     * 
     * @param fromType 当前组织的业务职能编码，为空时不限
     * @param toType 目标组织的业务职能编码，为空时不限
     * @param orgId 当前组织Id
     * @param isIncludeSelf 结果是否包含当前组织本身
     * @return 目标组织Id，可修改的集合
     */
    public static List<Long> getAllToOrg(String fromType, String toType, long orgId, boolean isIncludeSelf) {
        // fromorg is the caller's own side and toorg is the result side. fromType filters fromtype
        // and toType filters totype.
        return getRelationOrgs("fromorg", orgId, fromType, "toorg", toType, isIncludeSelf);
    }

    /**
     * 获取组织委托关系中，委托给指定组织（toorg）的全部组织（fromorg）
     * 
     * @param toType 当前组织的业务职能编码，为空时不限
     * @param orgId 当前组织Id
     * @param fromType 来源组织的业务职能编码，为空时不限
     * @param isIncludeSelf 结果是否包含当前组织本身
     * @return 来源组织Id，可修改的集合
     */
    public static List<Long> getFromOrgs(String toType, long orgId, String fromType, boolean isIncludeSelf) {
        // This mirrors getAllToOrg. The own side is toorg, so toType filters totype and the result
        // ids come from fromorg.
        return getRelationOrgs("toorg", orgId, toType, "fromorg", fromType, isIncludeSelf);
    }

    private static List<Long> getRelationOrgs(String selfProperty, long orgId, String selfType,
            String relationProperty, String relationType, boolean isIncludeSelf) {
        QFilter orgFilter = new QFilter(selfProperty, "=", orgId);
        QFilter selfTypeFilter = null;
        if (StringUtils.isNotBlank(selfType)) {
            selfTypeFilter = new QFilter(getTypeProperty(selfProperty), "=", selfType);
        }
        QFilter relationTypeFilter = null;
        if (StringUtils.isNotBlank(relationType)) {
            relationTypeFilter = new QFilter(getTypeProperty(relationProperty), "=", relationType);
        }
        QFilter[] filters = {orgFilter, selfTypeFilter, relationTypeFilter};
        DynamicObjectCollection relationCol = QueryServiceHelper.query(ENTITY_ORG_RELATION, relationProperty, filters);

        // The LinkedHashSet drops duplicates and keeps order: the own id comes first when
        // included, followed by the relation rows in query order. Example: orgId 5, rows 7, 0, 7
        // and isIncludeSelf true give [5, 7].
        Set<Long> orgIds = new LinkedHashSet<>(relationCol.size() + 1);
        if (isIncludeSelf) {
            orgIds.add(orgId);
        }
        for (DynamicObject relation : relationCol) {
            long relationOrgId = relation.getLong(relationProperty);
            // 0 marks an empty reference and is skipped.
            if (relationOrgId != 0L) {
                orgIds.add(relationOrgId);
            }
        }
        // The ids are copied into a new ArrayList, which the caller may modify.
        return new ArrayList<>(orgIds);
    }

    /**
     * 委托关系中组织字段对应的业务职能字段：fromorg对应fromtype，toorg对应totype
     */
    private static String getTypeProperty(String orgProperty) {
        // Any property other than fromorg, toorg included, maps to totype.
        return "fromorg".equals(orgProperty) ? "fromtype" : "totype";
    }

    /**
     * 获取组织在指定视图中应使用的上级组织：上级组织在该视图中时返回其本身，
     * 否则沿业务单元视图（15）向上查找，返回第一个在该视图中的上级组织
     * 
     * @param parentId 上级组织Id
     * @param viewId 视图Id
     * @return 该视图中的上级组织Id，找不到时返回0
     */
    public static long getParentIdBySelfOrOrgUnitView(long parentId, long viewId) {
        // 0 means there is no parent, so no query is made.
        if (parentId == 0L) {
            return 0L;
        }
        // 业务单元视图的上级关系
        QFilter orgUnitViewFilter = new QFilter("view.number", "=", ORG_UNIT_VIEW_NUMBER);
        // The whole business-unit view is loaded once and walked in memory instead of being
        // queried once per level.
        DynamicObjectCollection orgUnitCol = QueryServiceHelper.query(ENTITY_ORG_STRUCTURE, "org,parent",
            new QFilter[] {orgUnitViewFilter});
        Map<Long, Long> orgParentMap = new HashMap<>(orgUnitCol.size());
        for (DynamicObject structure : orgUnitCol) {
            orgParentMap.put(structure.getLong("org"), structure.getLong("parent"));
        }

        // 上级组织本身及其在业务单元视图中的全部上级，按由近及远的顺序
        List<Long> ancestorIds = new ArrayList<>();
        Set<Long> visited = new HashSet<>();
        Long currentId = parentId;
        // visited ends the walk if the parent links form a loop. The walk also stops at a 0 or
        // unknown parent. Example: parent 9 with links 9→4, 4→1 and 1→0 gives ancestors [9, 4, 1].
        while (currentId != null && currentId != 0L && visited.add(currentId)) {
            ancestorIds.add(currentId);
            currentId = orgParentMap.get(currentId);
        }

        QFilter viewFilter = new QFilter("view", "=", viewId);
        // A single query finds which of the ancestors have an entry in the target view.
        QFilter orgFilter = new QFilter("org", "in", ancestorIds);
        DynamicObjectCollection viewCol = QueryServiceHelper.query(ENTITY_ORG_STRUCTURE, "org",
            new QFilter[] {viewFilter, orgFilter});
        Set<Long> viewOrgIds = new HashSet<>(viewCol.size());
        for (DynamicObject structure : viewCol) {
            viewOrgIds.add(structure.getLong("org"));
        }
        // Scanning ancestorIds rather than the query result returns the nearest match. For
        // example, with [9, 4, 1] where only 4 and 1 are in the view, 4 is returned.
        for (Long ancestorId : ancestorIds) {
            if (viewOrgIds.contains(ancestorId)) {
                return ancestorId;
            }
        }
        return 0L;
    }

    /**
     * 根据组织树参数生成组织树根节点
     * 
     * @param orgTreeParam 组织树参数：根组织Id（为0时取根组织）与视图类型
     * @return 根节点，参数为空或没有根组织时返回null
     */
    public static TreeNode getTreeRootNodeById(OrgTreeParam orgTreeParam) {
        if (orgTreeParam == null) {
            return null;
        }
        long rootOrgId = orgTreeParam.getRootOrgId();
        // A 0 root in the parameter means the organization root is used. If that is also 0, there
        // is no tree and null is returned.
        if (rootOrgId == 0L) {
            rootOrgId = getRootOrgId();
        }
        if (rootOrgId == 0L) {
            return null;
        }
        String orgViewType = orgTreeParam.getOrgViewType();
        // A blank view type defaults to the administrative view 01.
        if (StringUtils.isBlank(orgViewType)) {
            orgViewType = ADMIN_VIEW_NUMBER;
        }
        return OrgTreeUtils.genRootNodeByNodeId(String.valueOf(rootOrgId), orgViewType);
    }
}
