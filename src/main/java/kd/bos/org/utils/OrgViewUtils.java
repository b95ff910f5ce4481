/*
 * Reads and maintains organization data in the "bos_org_structure" view tree, the "bos_org" base
 * records and the department entries of "bos_user". Subtree lookups work in one of two ways.
 * Direct children are found by matching "parent". Deeper descendants are found by long number:
 * getOrgLongNumberById turns IDs into long numbers and drops nested ones, then genLongNumberFilter
 * builds "like X!%" clauses that queryOrgId or BusinessDataServiceHelper.load run. Write paths
 * rebuild longnumber, fullname, level and the leaf, control, summary and business-unit flags from
 * a parent row, push the changes down to descendants, and save through SaveServiceHelper.
 * Validators return an empty string on success and a message otherwise.
 */
package kd.bos.org.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * <b> 组织视图工具类</b>
 * 
 */
@SdkPublic
public class OrgViewUtils {
    private static final Log log = LogFactory.getLog(OrgViewUtils.class);

    /** 组织视图字段名：view.number */
    private static final String VIEW_NUMBER_FILTER = "view.number";
    /** 保留组织编码最小值 */
    private static final int RESERVED_NUMBER_MIN = 1;
    /** 保留组织编码最大值 */
    private static final int RESERVED_NUMBER_MAX = 1000;

    /**
     * 获取指定组织视图全部组织ID，支持按启用、未封存筛选
     * 
     * @param orgViewType—组织视图编码
     * @param isAllEnable—是否只获取已启用组织
     * @param isUnFreeze—是否只获取未封存组织
     * @return 全部组织ID，为空返回空List
     */
    public static List<Long> getAllOrgId(String orgViewType,
            boolean isAllEnable, boolean isUnFreeze) {

        // Each optional condition is and-ed onto the view-number filter, so every flag can only
        // narrow the one query, and rows come back ordered by the level field.
        String selectFields = "org";
        QFilter viewFilter = getOrgViewNumberFilter(orgViewType);
        if (isAllEnable) {
            // Enabled means both the referenced organization's enable flag and this structure
            // row's own enable flag are true, so an organization disabled at either layer is left
            // out.
            viewFilter = viewFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));
            viewFilter = viewFilter.and(new QFilter("enable", "=", Boolean.TRUE));
        }
        if (isUnFreeze) {
            viewFilter = viewFilter.and(new QFilter("isfreeze", "=", Boolean.FALSE));
        }

        QFilter[] filters = {viewFilter};
        DynamicObjectCollection orgCol =
            QueryServiceHelper.query("bos_org_structure", selectFields, filters,
                "level");

        List<Long> orgIds = new ArrayList<>();
        // An empty result still returns a new, empty, mutable list rather than null, so callers
        // can iterate or add to it directly.
        if (Utils.isListEmpty(orgCol)) {
            return orgIds;
        }

        for (DynamicObject org : orgCol) {
            orgIds.add(org.getLong("org"));
        }
        return orgIds;
    }

    /**
     * 获取指定组织视图下的多个直接下级组织或全部下级组织ID
     * 
     * @param orgViewType—组织视图编码
     * @param orgIds—上级组织ID
     * @param isIncludeCurOrg—是否包含当前Id
     * @param isIncludeGrand—是否包含下级的下级组织
     * @param otherFilter-其他过滤条件
     * @return 下级组织ID，为空返回空List
     */
    public static List<Long> getSubOrgId(String orgViewType, List<Long> orgIds,
            boolean isIncludeCurOrg, boolean isIncludeGrand, QFilter otherFilter) {
        // Picks the prefix-based whole-subtree lookup when grandchildren are wanted, otherwise the
        // one-level lookup by parent.
        if (isIncludeGrand) {
            return getSubOrgIdIncludeGrand(orgViewType, orgIds, isIncludeCurOrg, otherFilter);
        }
        return getSubOrgId(orgViewType, orgIds, isIncludeCurOrg, otherFilter);
    }

    /**
     * 获取指定组织视图下的多个直接下级组织ID
     * 
     * @param orgViewType—组织视图编码
     * @param orgIds—上级组织ID
     * @param isIncludeCurOrg—是否包含当前Id
     * @param otherFilter-其他过滤条件
     * @return 下级组织ID
     */
    public static List<Long> getSubOrgId(String orgViewType, List<Long> orgIds,
            boolean isIncludeCurOrg, QFilter otherFilter) {

        // A null or empty parent list is logged and returns an empty list before any filter is
        // built.
        List<Long> subOrgList = new ArrayList<>();
        if (Utils.isListEmpty(orgIds)) {
            log.warn("getSubOrgId查询下级组织的ID参数为空");
            return subOrgList;
        }

        // Only rows whose parent is one of the given IDs match, so this finds exactly one level of
        // children; otherFilter is and-ed on and can only narrow that set.
        QFilter parentFilter = new QFilter("parent", "in", orgIds);
        if (otherFilter != null) {
            parentFilter = parentFilter.and(otherFilter);
        }

        // queryOrgId adds the view-number condition only when orgViewType is not blank, so a blank
        // view type does not restrict the view.
        queryOrgId(subOrgList, orgViewType, parentFilter);
        // The given IDs are appended after the children without being checked against the view or
        // otherFilter. An ID that is also a child of another given parent therefore appears twice.
        if (isIncludeCurOrg) {
            subOrgList.addAll(orgIds);
        }
        return subOrgList;
    }

    /**
     * 根据过滤条件查询组织ID
     * 
     * @param subOrgList-查询结果
     * @param orgViewType-组织视图编码
     * @param filter-过滤字段
     */
    private static void queryOrgId(List<Long> subOrgList, String orgViewType, QFilter filter) {
        // Appends to the caller's list instead of returning one. The view-number filter is and-ed
        // onto filter, or used alone when filter is null. Rows are read in level order.
        String selectFields = "org";
        if (StringUtils.isNotBlank(orgViewType)) {
            if (filter == null) {
                filter = getOrgViewNumberFilter(orgViewType);
            } else {
                filter = filter.and(getOrgViewNumberFilter(orgViewType));
            }
        }
        QFilter[] filters = {filter};
        // try-with-resources closes the DataSet even when iteration throws, and rows are streamed
        // one at a time instead of being loaded as a collection.
        try (DataSet ds =
            QueryServiceHelper.queryDataSet(OrgViewUtils.class.getName(),
                "bos_org_structure", selectFields, filters, "level")) {
            Iterator<Row> rows = ds.iterator();
            while (rows.hasNext()) {
                Row row = rows.next();
                subOrgList.add(row.getLong("org"));
            }
        }
    }

    /**
     * 获取指定组织视图下的多个全部下级组织ID
     * 
     * @param orgViewType-组织视图编码
     * @param orgIds-上级组织ID
     * @param isIncludeCurOrg-是否包含当前Id
     * @param otherFilter-其他过滤条件
     * @return 下级组织ID
     */
    public static List<Long> getSubOrgIdIncludeGrand(String orgViewType, List<Long> orgIds,
            boolean isIncludeCurOrg, QFilter otherFilter) {
        // Resolving IDs to long numbers first lets a single prefix query return descendants at any
        // depth. Example: IDs with long numbers A and A!B reduce to A, and "like A!%" already
        // covers A!B and everything under it.
        List<Long> subOrgList = new ArrayList<>();
        if (Utils.isListEmpty(orgIds)) {
            log.warn("getSubOrgIdIncludeGrand查询下级组织的ID参数为空");
            return subOrgList;
        }

        // If no given org has a non-blank long number in the view, the inner call receives an
        // empty list, logs a warning and returns an empty list.
        return getSubOrgIdByLongNumber(orgViewType,
            getOrgLongNumberById(orgViewType, orgIds), isIncludeCurOrg, otherFilter);
    }

    /**
     * 通过上级组织ID获取该上级组织长编码
     * 
     * @param orgViewType—组织视图编码
     * @param orgIds—上级组织ID
     * @return 上级组织长编码，为空返回空List
     */
    private static List<String> getOrgLongNumberById(String orgViewType, List<Long> orgIds) {
        // Loads the long numbers of the given orgs sorted by long number. When a view type is
        // given, the view-number condition is part of the lookup.
        String selectFields = "longnumber";
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        if (StringUtils.isNotBlank(orgViewType)) {
            orgFilter.and(getOrgViewNumberFilter(orgViewType));
        }
        QFilter[] filters = {orgFilter};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure",
            selectFields, filters, "longnumber");
        List<String> longNumberList = new ArrayList<>();
        if (Utils.isListEmpty(orgCol)) {
            return longNumberList;
        }

        // The second list lets the nested loop compare every long number with every other one
        // without changing the list being iterated.
        List<String> tempLongNumberList = new ArrayList<>();
        for (DynamicObject org : orgCol) {
            String longNumber = org.getString("longnumber");
            if (StringUtils.isNotBlank(longNumber)) {
                longNumberList.add(longNumber);
                tempLongNumberList.add(longNumber);
            }
        }

        // An entry is dropped when it starts with another entry plus "!", meaning it lies inside
        // that entry's subtree. The "!" keeps a sibling like A1 from being read as a child of A,
        // and stops an entry from matching itself. Example: [A, A!B, A!B!C, A1] becomes [A, A1].
        // The comparison is quadratic in the number of entries.
        List<String> duplicateList = new ArrayList<>();
        for (String longNumber : longNumberList) {
            for (String tempLongNumber : tempLongNumberList) {
                // 按长编码去重，查询下级和下级的下级组织可以通过一次条件处理
                if (longNumber.startsWith(tempLongNumber + "!")) {
                    duplicateList.add(longNumber);
                }
            }
        }
        // removeAll drops every occurrence of each listed value. An entry that sits under several
        // ancestors is listed several times, which does no harm.
        longNumberList.removeAll(duplicateList);
        return longNumberList;
    }

    /**
     * 根据上级组织长编号获取其下级组织ID
     * 
     * @param orgViewType-组织视图编码
     * @param longNumberList-上级组织长编号
     * @param isIncludeCurOrg-是否包含当前组织
     * @return 下级组织ID
     */
    public static List<Long> getSubOrgIdByLongNumber(String orgViewType,
            List<String> longNumberList, boolean isIncludeCurOrg, QFilter otherFilter) {
        // The list is used as given, without the nesting pruning done by getOrgLongNumberById;
        // nested entries only add redundant like-clauses. Empty input is logged and returns an
        // empty list.
        List<Long> subOrgList = new ArrayList<>();
        if (Utils.isListEmpty(longNumberList)) {
            log.warn("查询下级组织的长编码参数为空");
            return subOrgList;
        }
        // genLongNumberFilter yields null only for empty input, which is already excluded above.
        // otherFilter is and-ed on so it narrows both the descendant and the current-org clauses.
        QFilter filter = genLongNumberFilter(longNumberList, isIncludeCurOrg);
        if (otherFilter != null) {
            if (filter == null) {
                filter = otherFilter;
            } else {
                filter = filter.and(otherFilter);
            }
        }
        queryOrgId(subOrgList, orgViewType, filter);
        return subOrgList;
    }

    /**
     * 生成对应组织长编码的过滤条件（去除已被上级长编码包含的长编码）
     * 
     * @param longNumberList
     * @param isIncludeCurOrg
     * @return
     */
    public static QFilter genSoleLongNumberFilter(List<String> longNumberList,
            boolean isIncludeCurOrg) {
        // Returns null for null or empty input. Pruning then removes nested entries from the
        // caller's own list, so the caller sees the pruned list after the call.
        if (Utils.isListEmpty(longNumberList)) {
            return null;
        }
        List<String> tempLongNumberList = new ArrayList<>();
        tempLongNumberList.addAll(longNumberList);
        // Same nesting rule as getOrgLongNumberById: an entry is dropped when it starts with
        // another entry plus "!", so one "like" clause per surviving root covers all descendants.
        List<String> duplicateList = new ArrayList<>();
        for (String longNumber : longNumberList) {
            for (String tempLongNumber : tempLongNumberList) {
                // 按长编码去重，查询下级和下级的下级组织可以通过一次条件处理
                if (longNumber.startsWith(tempLongNumber + "!")) {
                    duplicateList.add(longNumber);
                }
            }
        }
        longNumberList.removeAll(duplicateList);
        return genLongNumberFilter(longNumberList, isIncludeCurOrg);
    }

    /**
     * 生成对应组织长编码的过滤条件
     * 
     * @param longNumberList
     * @param isIncludeCurOrg
     * @return
     */
    public static QFilter genLongNumberFilter(List<String> longNumberList, boolean isIncludeCurOrg) {
        if (Utils.isListEmpty(longNumberList)) {
            return null;
        }
        // Builds two or-chains side by side. filter matches strict descendants through "longnumber
        // like X!%", and curFilter matches the given roots through equality. Example for [A, B]
        // with isIncludeCurOrg true: (like A!% or like B!%) or (= A or = B). Without the flag the
        // roots themselves are not matched.
        QFilter curFilter = null;
        QFilter filter = null;
        for (String longNumber : longNumberList) {
            // "%" is the like wildcard. The "!" before it means A!% matches A!B but neither A
            // itself nor the sibling A1.
            String longNumberFilter = longNumber + "!" + "%";
            if (filter == null) {
                filter = new QFilter("longnumber", "like", longNumberFilter);
            } else {
                filter = filter.or(new QFilter("longnumber", "like", longNumberFilter));
            }
            if (curFilter == null) {
                curFilter = new QFilter("longnumber", "=", longNumber);
            } else {
                curFilter =
                    curFilter.or(new QFilter("longnumber", "=", longNumber));
            }
        }
        // The equality chain for the roots is or-ed onto the descendant chain only when the
        // current orgs are wanted.
        if (isIncludeCurOrg) {
            if (filter == null) {
                filter = curFilter;
            } else {
                filter = filter.or(curFilter);
            }
        }
        return filter;
    }

    /**
     * 根据组织视图和上级组织ID，获取组织视图下的直接下级或全部下级组织
     * 
     * @param orgViewType—组织视图编码
     * @param orgIds—上级组织ID
     * @param selectProperties—查询字段
     * @param orderBy—排序字段
     * @param isIncludeCurOrg—是否包含当前组织
     * @param isIncludeGrand—是否包含下级的下级组织
     * @return 组织列表
     */
    public static DynamicObject[] getSubOrg(String orgViewType, List<Long> orgIds,
            String selectProperties, String orderBy, boolean isIncludeCurOrg,
            boolean isIncludeGrand) {
        // Chooses between the one-level parent lookup and the whole-subtree long-number lookup,
        // both returning full objects with the requested properties.
        if (isIncludeGrand) {
            return getSubOrgIncludeGrand(orgViewType, orgIds, selectProperties, orderBy,
                isIncludeCurOrg);
        }
        return getSubOrg(orgViewType, orgIds, selectProperties, orderBy, isIncludeCurOrg);
    }

    /**
     * 根据组织视图和多个上级组织ID，获取多个直接下级组织
     * 
     * @param orgViewType—组织视图编码
     * @param orgIds—上级组织ID
     * @param selectProperties—查询字段
     * @param orderBy—排序字段
     * @param isIncludeCurOrg—是否包含当前组织
     * @return 组织列表
     */
    public static DynamicObject[] getSubOrg(String orgViewType, List<Long> orgIds,
            String selectProperties, String orderBy, boolean isIncludeCurOrg) {
        // Empty input and a null load result both give an empty array, so callers never receive
        // null.
        if (Utils.isListEmpty(orgIds)) {
            log.warn("getSubOrg查询下级组织的ID参数为空");
            return new DynamicObject[0];
        }

        // Direct children are matched by parent ID. With isIncludeCurOrg the given orgs are or-ed
        // in through their own org field, before the view-number condition is and-ed.
        QFilter filter = new QFilter("parent", "in", orgIds);
        if (isIncludeCurOrg) {
            filter = filter.or(new QFilter("org", "in", orgIds));
        }

        if (StringUtils.isNotBlank(orgViewType)) {
            filter = filter.and(getOrgViewNumberFilter(orgViewType));
        }
        QFilter[] filters = {filter};
        // A blank orderBy falls back to "level", matching the ordering used by the ID queries.
        if (StringUtils.isBlank(orderBy)) {
            orderBy = "level";
        }
        DynamicObject[] orgArr = BusinessDataServiceHelper
            .load("bos_org_structure", selectProperties, filters, orderBy);
        if (orgArr == null) {
            return new DynamicObject[0];
        }
        return orgArr;
    }

    /**
     * 根据组织视图和多个上级组织ID，获取该上级组织下所有下级组织、下级的下级组织
     * 
     * @param orgViewType-- 组织视图编码
     * @param orgIds—上级组织ID集合
     * @param selectProperties—查询字段
     * @param orderBy—排序字段
     * @param isIncludeCurOrg—是否包含当前组织
     * @return 组织列表
     */
    public static DynamicObject[] getSubOrgIncludeGrand(String orgViewType, List<Long> orgIds,
            String selectProperties, String orderBy, boolean isIncludeCurOrg) {
        // Converts IDs to pruned long numbers in the given view and reuses the long-number loader.
        // Empty input returns an empty array.
        if (Utils.isListEmpty(orgIds)) {
            log.warn("getSubOrgIncludeGrand查询下级组织的ID参数为空");
            return new DynamicObject[0];
        }
        return getSubOrgByLongNumber(orgViewType,
            getOrgLongNumberById(orgViewType, orgIds), selectProperties, orderBy, isIncludeCurOrg);
    }

    /**
     * 根据组织视图和多个上级组织长编码，获取该上级组织下所有下级组织、下级的下级组织
     * 
     * @param orgViewType-组织视图编码
     * @param longNumberList-上级组织长编码集合
     * @param selectProperties-查询字段
     * @param orderBy-排序字段
     * @param isIncludeCurOrg-是否包含当前组织
     * @return 组织列表
     */
    public static DynamicObject[] getSubOrgByLongNumber(String orgViewType,
            List<String> longNumberList, String selectProperties, String orderBy,
            boolean isIncludeCurOrg) {
        if (Utils.isListEmpty(longNumberList)) {
            log.warn("getSubOrgByLongNumber查询下级组织的ID参数为空");
            return new DynamicObject[0];
        }

        // The view-number condition is and-ed onto the prefix filter, or used alone in the
        // unreachable case where that filter is null. Results are ordered by level unless orderBy
        // is given.
        QFilter filter = genLongNumberFilter(longNumberList, isIncludeCurOrg);
        if (StringUtils.isNotBlank(orgViewType)) {
            if (filter == null) {
                filter = getOrgViewNumberFilter(orgViewType);
            } else {
                filter = filter.and(getOrgViewNumberFilter(orgViewType));
            }
        }
        QFilter[] filters = {filter};
        if (StringUtils.isBlank(orderBy)) {
            orderBy = "level";
        }
        DynamicObject[] subOrgArr = BusinessDataServiceHelper
            .load("bos_org_structure", selectProperties, filters, orderBy);
        if (subOrgArr == null) {
            return new DynamicObject[0];
        }
        return subOrgArr;
    }

    /**
     * 获取缺省业务场景的组织全名称（排除根组织）
     * 
     * @param orgIds
     * @return
     */
    public static Map<Long, String> getOrgYzjFullname(List<Long> orgIds) {
        // Queries view "01" for the requested orgs plus the root org, sorted by long number.
        // Because each child's long number extends its parent's with "!", the root row sorts ahead
        // of its descendants, so rootFullname is set before child full names are trimmed.
        if (Utils.isListEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        QFilter viewFilter = OrgViewUtils.getOrgViewNumberFilter("01");
        QFilter orgFilter = new QFilter("org", "=", OrgUnitServiceHelper.getRootOrgId());
        orgFilter = orgFilter.or(new QFilter("org", "in", orgIds));
        QFilter[] filters = {viewFilter, orgFilter};
        String selectProperties = "id,org,fullname";
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure",
            selectProperties, filters, "longnumber");
        if (Utils.isListEmpty(orgCol)) {
            return new HashMap<>(0);
        }

        // A single row is treated as the root alone, and the method returns just the root ID
        // mapped to one backslash character.
        Map<Long, String> fullNameMap = new HashMap<>();
        // 只有根组织时，手动处理全名称
        if (orgCol.size() == 1) {
            fullNameMap.put(OrgUnitServiceHelper.getRootOrgId(), "\\");
            return fullNameMap;
        }

        String rootFullname = "";
        String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        for (DynamicObject org : orgCol) {
            Long curOrgId = org.getLong("org");
            String fullName = org.getString("fullname");
            // The root is added to the map as a single backslash only when the caller asked for
            // it; otherwise it only supplies the prefix to strip.
            if (curOrgId.longValue() == OrgUnitServiceHelper.getRootOrgId()) {
                rootFullname = fullName;
                if (orgIds.contains(curOrgId)) {
                    fullNameMap.put(curOrgId, "\\");
                }
            } else {
                // Pattern.quote makes the root full name and separator literal, so regex
                // characters in names cannot break replaceFirst. Example with separator "_" and
                // root "R": "R_Sales_East" becomes "Sales_East", and then "Sales\East".
                String orgFullname = "";
                // 去掉根组织全名称前缀，名称按字面匹配
                fullName = fullName.replaceFirst(Pattern.quote(rootFullname + fullNameSep), "");
                if (fullName.indexOf(fullNameSep) != -1) {
                    orgFullname = fullName.replace(fullNameSep, "\\");
                } else {
                    orgFullname = fullName;
                }
                fullNameMap.put(curOrgId, orgFullname);
            }
        }
        return fullNameMap;
    }

    /**
     * 根据组织ID获取对应的云之家ID
     * 
     * @param orgIds—组织ID
     * @return 云之家ID
     */
    public static Map<Long, String> getOrgYzjId(List<Long> orgIds) {
        // Reads the "fyzjorgid" field from "bos_org" under the business filter for "01". IDs with
        // no matching row are simply absent from the returned map.
        if (Utils.isListEmpty(orgIds)) {
            return new HashMap<>(0);
        }
        QFilter viewFilter = OrgUnitServiceHelper.getBizOrgFilter("01");
        QFilter orgFilter = new QFilter("id", "in", orgIds);
        QFilter[] filters = {viewFilter, orgFilter};
        String selectProperties = "id,fyzjorgid";
        DynamicObjectCollection orgCol =
            QueryServiceHelper.query("bos_org", selectProperties, filters);
        if (Utils.isListEmpty(orgCol)) {
            return new HashMap<>(0);
        }

        Map<Long, String> yzjorgIdMap = new HashMap<>();
        for (DynamicObject org : orgCol) {
            yzjorgIdMap.put(org.getLong("id"), org.getString("fyzjorgid"));
        }
        // The requested IDs and the resulting map are logged at info level for tracing.
        log.info(orgIds + "：根据组织ID获取云之家ID的结果：" + yzjorgIdMap);
        return yzjorgIdMap;
    }

    /**
     * 变更上级是否末级组织
     * 
     * @param orgIds
     */
    public static void updateParentIsLeaf(List<Long> orgIds) {
        // Loads the given orgs' structure rows across all views, with no view condition, to
        // collect their parents. Rows without a parent are skipped, and a parent appears once for
        // each child row.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = {orgFilter};
        String selectFields = "id,parent";
        DynamicObject[] orgList =
            BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);

        if (null == orgList || orgList.length == 0) {
            return;
        }

        int parentCount = orgList.length;
        List<Long> parentIdList = new ArrayList<>(parentCount);
        DynamicObject parentOrg;
        for (DynamicObject org : orgList) {
            parentOrg = org.getDynamicObject("parent");
            if (parentOrg == null) {
                continue;
            }
            parentIdList.add(parentOrg.getLong("id"));
        }

        // Passing false leaves the given orgs out of the remaining-children check, so a parent
        // whose only children are these orgs is marked as a leaf.
        updateParentIsLeaf(parentIdList, orgIds, false);
    }

    /**
     * 变更上级是否末级组织
     * 
     * @param parentIds
     * @param orgIds
     */
    public static void updateParentIsLeaf(List<Long> parentIds, List<Long> orgIds,
            boolean isIncludeCurOrg) {
        // Either list being null or empty ends the call without loading anything.
        if (parentIds == null || parentIds.size() == 0) {
            return;
        }
        if (orgIds == null || orgIds.size() == 0) {
            return;
        }

        // 检查上级对应的所有子组织
        QFilter parentFilter = new QFilter("parent", "in", parentIds);
        // With isIncludeCurOrg false the listed orgs are excluded, so they are not counted as
        // children that keep a parent non-leaf.
        if (!isIncludeCurOrg) {
            QFilter curOrgFilter = new QFilter("org", "not in", orgIds);
            parentFilter.and(curOrgFilter);
        }
        QFilter[] filters = {parentFilter};
        String selectFields = "id,parent";
        DynamicObject[] allSubOrgList =
            BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);

        // Each parent that still has a child row in any view is removed from the caller's
        // parentIds, all copies at once through singleton, and the loop stops once none remain.
        // The parents left over have no children and are marked as leaves.
        if (allSubOrgList != null && allSubOrgList.length > 0) {
            DynamicObject parentOrg;
            for (DynamicObject org : allSubOrgList) {
                parentOrg = org.getDynamicObject("parent");
                if (parentOrg == null) {
                    continue;
                }
                parentIds.removeAll(Collections.singleton(parentOrg.getLong("id")));
                if (parentIds.size() == 0) {
                    return;
                }
            }
        }

        // 没有子组织时，更新上级组织的末级标志
        doUpdateParentIsLeaf(parentIds, true);
    }

    /**
     * 更新组织末级标识
     * 
     * @param parentIds
     * @param isLeaf
     */
    public static void doUpdateParentIsLeaf(List<Long> parentIds, boolean isLeaf) {
        // Loads every structure row of the given orgs across all views, sets isleaf and its
        // dependent flags, and saves all rows in one call.
        if (Utils.isListEmpty(parentIds)) {
            return;
        }

        QFilter updateParentFilter = new QFilter("org", "in", parentIds);
        QFilter[] filters = {updateParentFilter};
        String selectFields = "id,org,view,isleaf,isctrlunit,isstatsum,isbizunit";
        DynamicObject[] updateOrgArr =
            BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);

        if (null == updateOrgArr || updateOrgArr.length == 0) {
            return;
        }

        for (DynamicObject updateOrg : updateOrgArr) {
            updateOrg.set("isleaf", isLeaf);
            // A new leaf stops summarizing and becomes a business unit. isctrlunit is cleared only
            // in views whose treetype is "16", while becoming non-leaf sets it in every view.
            if (isLeaf) {
                // 视图类型为16时，父节点变更为叶子节点时，取消管控
                DynamicObject viewObj = updateOrg.getDynamicObject("view");
                // view is read as a referenced object, and a missing view reference leaves
                // isctrlunit untouched.
                if (viewObj != null
                    && "16".equals(viewObj.getString("treetype"))) {
                    updateOrg.set("isctrlunit", Boolean.FALSE);
                }

                // 父节点变更为叶子节点时，取消统计汇总
                updateOrg.set("isstatsum", Boolean.FALSE);
                // 父节点变更为叶子节点时，启用业务单元
                updateOrg.set("isbizunit", Boolean.TRUE);
            } else {
                // 父节点变更为非叶子节点时，启用管控
                updateOrg.set("isctrlunit", Boolean.TRUE);

                // 父节点变更为非叶子节点时，启用统计汇总
                updateOrg.set("isstatsum", Boolean.TRUE);
                // 父节点变更为非叶子节点时，取消业务单元
                updateOrg.set("isbizunit", Boolean.FALSE);
            }
        }

        SaveServiceHelper.save(updateOrgArr);
    }

    /**
     * 封存组织及其下级组织
     * 
     * @param orgIds—组织ID列表
     * @param isDeleteYzj—是否删除云之家对应部门
     * @param errorMsg—错误信息
     * @return 是否封存成功
     */
    public static boolean freezeOrg(List<Long> orgIds, boolean isDeleteYzj, List<String> errorMsg) {
        // An empty list counts as success with nothing to freeze, and errorMsg is not touched.
        if (Utils.isListEmpty(orgIds)) {
            log.info("封存组织ID列表为空。");
            return true;
        }

        // Expands the input to its whole subtree in view "01", the orgs themselves included, using
        // the long-number prefix query.
        List<Long> allOrgIds = OrgViewUtils.getSubOrgIdIncludeGrand("01", orgIds, true, null);
        // Only rows not yet frozen are loaded. If none remain the call fails, and the message is
        // added only when the caller passed a list.
        DynamicObject[] orgStructureArr = queryAllFreezeOrg(allOrgIds);
        if (orgStructureArr == null || orgStructureArr.length == 0) {
            String msg = BaseMessage.getMessage("M00062");
            if (errorMsg != null) {
                errorMsg.add(msg);
            }
            return false;
        }

        List<Long> lstDelOrgs = new ArrayList<>(orgStructureArr.length);
        // One timestamp is shared by every row frozen in this call.
        Date nowTime = new Date();
        DynamicObject orgEntity;
        for (DynamicObject org : orgStructureArr) {
            org.set("isfreeze", Boolean.TRUE);
            org.set("sealuptime", nowTime);

            orgEntity = org.getDynamicObject("org");
            if (orgEntity != null) {
                lstDelOrgs.add(orgEntity.getLong("id"));
            }
        }

        // The external deletion runs before any save, so if it fails, false is returned with
        // nothing persisted. Only newly frozen orgs are sent to it.
        if (isDeleteYzj && !YzjSyncUtils.delYzjOrg(lstDelOrgs, errorMsg)) {
            return false;
        }

        // After saving, the cleanup steps use allOrgIds, which also holds subtree orgs that were
        // already frozen. They run even when isDeleteYzj is false.
        SaveServiceHelper.save(orgStructureArr);
        deleteYzjInfoOfOrg(allOrgIds);

        deleteUserPosition(allOrgIds);

        return true;
    }

    /**
     * 查询组织的所有未封存组织
     * 
     * @param orgIdList
     * @return
     */
    private static DynamicObject[] queryAllFreezeOrg(List<Long> orgIdList) {
        // Selects view "01" rows of the listed orgs whose isfreeze is false or null, loading just
        // the fields freezeOrg changes plus the org reference.
        QFilter orgFilter = new QFilter("org", "in", orgIdList);
        QFilter viewFilter = OrgViewUtils.getOrgViewNumberFilter("01");
        QFilter isFreezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        isFreezeFilter.or(QFilter.isNull("isfreeze"));
        QFilter[] filters = {orgFilter, viewFilter, isFreezeFilter};

        String selectFields = "id,org,isfreeze,sealuptime";

        return BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);
    }

    /**
     * 删除组织对应的云之家ID及状态
     * 
     * @param orgIdList—组织ID
     */
    private static void deleteYzjInfoOfOrg(List<Long> orgIdList) {

        // Clears "fyzjorgid" to an empty string and "fyzjimorted" to false on the base records.
        // IDs with no base row are ignored.
        QFilter idFilter = new QFilter("id", "in", orgIdList);
        QFilter[] filters = {idFilter};
        String selectFields = "id,fyzjorgid,fyzjimorted,fisadministrative";
        DynamicObject[] orgArr =
            BusinessDataServiceHelper.load("bos_org", selectFields, filters);
        if (null == orgArr || orgArr.length == 0) {
            return;
        }

        for (DynamicObject org : orgArr) {
            org.set("fyzjorgid", "");
            org.set("fyzjimorted", Boolean.FALSE);
        }
        SaveServiceHelper.save(orgArr);
    }

    /**
     * 将用户归属的指定部门移除
     * 
     * @param orgIdList—部门ID集合
     * @return
     */
    private static boolean deleteUserPosition(List<Long> orgIdList) {

        // Finds users with at least one entryentity row whose dpt is among the IDs, then removes
        // those rows.
        String selectProperties = "id,entryentity,entryentity.dpt";

        QFilter orgFilter = new QFilter("entryentity.dpt", "in", orgIdList);
        QFilter[] filters = {orgFilter};
        DynamicObject[] userArr =
            BusinessDataServiceHelper.load("bos_user", selectProperties, filters);

        if (null == userArr || userArr.length == 0) {
            return true;
        }

        DynamicObjectCollection entityCol;
        DynamicObject org;
        for (DynamicObject user : userArr) {
            entityCol = user.getDynamicObjectCollection("entryentity");
            if (Utils.isListEmpty(entityCol)) {
                continue;
            }
            // Removing through the iterator avoids ConcurrentModificationException. Rows without a
            // dpt are kept, and the method returns true on every path that returns.
            Iterator<DynamicObject> entityItr = entityCol.iterator();
            while (entityItr.hasNext()) {
                DynamicObject entity = entityItr.next();
                org = entity.getDynamicObject("dpt");
                if (org == null) {
                    continue;
                }
                if (orgIdList.contains(org.getLong("id"))) {
                    entityItr.remove();
                }
            }
        }

        SaveServiceHelper.save(userArr);

        return true;
    }

    /**
     * 更新组织名称，并同步更新组织全名称
     * 
     * @param orgIds
     * @param newNameMap
     */
    public static void updateOrgName(List<Long> orgIds, Map<Long, String> newNameMap) {
        // Both guards log and return before any write. Only orgs with a non-blank entry in
        // newNameMap are renamed; the others keep their current name.
        if (Utils.isListEmpty(orgIds)) {
            log.info("组织ID的参数为空");
            return;
        }

        if (newNameMap == null || newNameMap.size() == 0) {
            log.info("组织名称集合的参数为空");
            return;
        }

        String selectProperties = "id,name";
        QFilter idFilter = new QFilter("id", "in", orgIds);
        QFilter[] filters = {idFilter};
        DynamicObject[] orgNameArr =
            BusinessDataServiceHelper.load("bos_org", selectProperties, filters);

        if (orgNameArr != null && orgNameArr.length > 0) {
            for (DynamicObject org : orgNameArr) {
                String orgName = newNameMap.get(org.getLong("id"));
                if (StringUtils.isNotBlank(orgName)) {
                    org.set("name", orgName);
                }
            }
            SaveServiceHelper.save(orgNameArr);
        }

        // Structure full names are rebuilt from the saved base records, so this must come after
        // the name save above.
        updateOrgFullName(orgIds, newNameMap);
    }

    /**
     * 根据组织基础信息更新各组织视图中组织的长编码和全名称
     * 
     * @param orgIds 组织ID集合
     */
    public static void updateOrgFullName(List<Long> orgIds, Map<Long, String> newNameMap) {

        // Each org is rebuilt separately through updateOrgStructureByBaseInfo, with its own
        // transaction handle. Names are read from the stored base records.
        if (Utils.isListEmpty(orgIds)) {
            log.info("组织ID的参数为空");
            return;
        }

        for (long orgId : orgIds) {
            updateOrgStructureByBaseInfo(orgId);
        }
    }

    /**
     * 根据修改后的上级重新生成下级组织的组织架构信息
     * 
     * @param orgIds - 组织ID
     * @param newParentMap - 修改组织的上级
     */
    @Deprecated
    public static void updateAdminOrgStructure(List<Long> orgIds,
            Map<Long, DynamicObject> newParentMap) {
        // The original IDs are kept as the parents to mark non-leaf once their descendants have
        // been rebuilt. newParentMap must map each moved org ID to its already rebuilt structure
        // row.
        List<Long> oldParentIds = new ArrayList<>(orgIds.size());
        oldParentIds.addAll(orgIds);

        // The list is filled level by level with rebuilt but unsaved descendant rows, which are
        // saved together below.
        List<DynamicObject> subOrgList = new ArrayList<>();
        // 递归查询所有受影响的下级组织，并重新生成其组织架构信息
        querySubAdminOrgList(subOrgList, orgIds, newParentMap);

        int count = subOrgList.size();
        if (count > 0) {
            // The saved rows and the non-leaf update of the original orgs happen only when at
            // least one descendant was found.
            SaveServiceHelper.save(subOrgList.toArray(new DynamicObject[count]));
            doUpdateParentIsLeaf(oldParentIds, false);
        }
    }

    /**
     * Processes the tree breadth-first. Each call loads the view "01" children of the current IDs,
     * rebuilds them from their parent's row in newParentMap, and recurses with their IDs. The
     * number of calls follows the tree depth, with one query per level.
     */
    private static void querySubAdminOrgList(List<DynamicObject> subOrgList, List<Long> orgIds,
            Map<Long, DynamicObject> newParentMap) {
        if (Utils.isListEmpty(orgIds)) {
            return;
        }

        String selectFields = "id,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf,isctrlunit,isstatsum,isbizunit";
        QFilter viewFilter = OrgViewUtils.getOrgViewNumberFilter("01");
        QFilter parentFilter = new QFilter("parent", "in", orgIds);
        QFilter[] filters = {viewFilter, parentFilter};
        DynamicObject[] orgCol =
            BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);

        if (orgCol == null || orgCol.length == 0) {
            return;
        }

        DynamicObject org;
        long orgId;
        DynamicObject parent;
        DynamicObject parentOrg;
        List<Long> parentIds = new ArrayList<>(orgCol.length);
        for (DynamicObject subOrg : orgCol) {
            org = subOrg.getDynamicObject("org");
            if (org == null) {
                continue;
            }

            orgId = org.getLong("id");

            // Orgs already in the map are skipped, so seeded orgs are not rebuilt and no org is
            // processed twice.
            if (newParentMap.containsKey(orgId)) {
                continue;
            }

            parentOrg = null;
            parent = subOrg.getDynamicObject("parent");
            if (parent != null) {
                // When the parent row is not in the map, parentOrg stays null and
                // generateNewOrgStructure makes the org top-level.
                parentOrg = newParentMap.get(parent.getLong("id"));
            }

            generateNewOrgStructure(subOrg, parentOrg, org);

            subOrgList.add(subOrg);
            parentIds.add(orgId);
            // Registering the rebuilt row lets the next level read its new long number, full name
            // and level as the parent values.
            newParentMap.put(orgId, subOrg);
        }

        querySubAdminOrgList(subOrgList, parentIds, newParentMap);
    }

    /**
     * Copies the base name, then derives the hierarchy fields. A top-level org gets parent 0,
     * level 1, its own number and name, and non-leaf flags. Under a parent it gets the parent long
     * number plus "!" plus its number, and level plus 1. Example: parent "G!S" at level 2 and
     * number "T" give "G!S!T" at level 3.
     */
    private static void generateNewOrgStructure(DynamicObject saveOrg, DynamicObject parentOrg,
            DynamicObject org) {
        String name = org.getString("name");

        saveOrg.set("name", name);

        if (parentOrg == null) {
            saveOrg.set("parent", 0);

            saveOrg.set("yzjparentorgid", "");
            saveOrg.set("longnumber", org.getString("number"));
            saveOrg.set("fullname", name);
            saveOrg.set("level", 1);

            saveOrg.set("isleaf", Boolean.FALSE);
            saveOrg.set("isctrlunit", Boolean.TRUE);

            saveOrg.set("isstatsum", Boolean.TRUE);
            saveOrg.set("isbizunit", Boolean.FALSE);

        } else {
            saveOrg.set("parent", parentOrg.getDynamicObject("org"));
            saveOrg.set("yzjparentorgid", parentOrg.getString("yzjorgid"));
            saveOrg.set("longnumber", parentOrg.getString("longnumber")
                + "!" + org.getString("number"));
            saveOrg.set("fullname", parentOrg.getString("fullname")
                + OrgUnitServiceHelper.getOrgSeparation().getFullNameSep() + name);
            saveOrg.set("level", parentOrg.getInt("level") + 1);

            saveOrg.set("isleaf", Boolean.TRUE);
            saveOrg.set("isctrlunit", Boolean.FALSE);

            saveOrg.set("isstatsum", Boolean.FALSE);
            saveOrg.set("isbizunit", Boolean.TRUE);

            // The parent row is changed in place. Rebuilt parents are saved through subOrgList,
            // and seeded parents get the same flags from doUpdateParentIsLeaf afterwards.
            parentOrg.set("isleaf", Boolean.FALSE);
            parentOrg.set("isctrlunit", Boolean.TRUE);
            parentOrg.set("isstatsum", Boolean.TRUE);
            parentOrg.set("isbizunit", Boolean.FALSE);
        }
    }

    /**
     * 获取指定视图类型的默认组织视图过滤条件。
     * 
     * @param orgViewType - 组织视图类型
     * @return
     */
    public static QFilter getOrgViewFilter(String orgViewType) {
        // Matches rows in the default view of the given tree type, whereas getOrgViewNumberFilter
        // matches a view by its number.
        QFilter filter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        filter.and(new QFilter("view.treetype", "=", orgViewType));

        return filter;
    }

    /**
     * 获取指定管理视图的管理视图过滤条件。
     * 
     * @param orgViewNumber - 管理视图编号
     * @return
     */
    public static QFilter getOrgViewNumberFilter(String orgViewNumber) {
        return new QFilter(VIEW_NUMBER_FILTER, "=", orgViewNumber);
    }

    /**
     * 获取根组织名称
     * 
     * @return
     */
    public static String getRootOrgFullName() {
        // Reads the root org's name from the cached base record. If it is missing, the method
        // falls back to a parentless structure row.
        QFilter orgFilter = new QFilter("id", "=", OrgUnitServiceHelper.getRootOrgId());
        QFilter[] filters = {orgFilter};
        DynamicObject org = BusinessDataServiceHelper
            .loadSingleFromCache("bos_org", "id,name", filters);
        if (org == null) {
            return getRootOrgFullNameByParentId();
        }
        return org.getString("name");
    }

    /**
     * 根据上级ID获取根组织全名称
     * 
     * @return
     */
    public static String getRootOrgFullNameByParentId() {
        // Matches structure rows with parent 0 or null, and returns an empty string when none
        // exists.
        QFilter orgFilter = new QFilter("parent", "=", 0);
        orgFilter.or(QFilter.isNull("parent"));
        QFilter[] filters = {orgFilter};
        DynamicObject org = BusinessDataServiceHelper
            .loadSingleFromCache("bos_org_structure", "id,fullname", filters);
        if (org == null) {
            return "";
        }
        return org.getString("fullname");
    }

    /**
     * 获取默认视图的组织排序编码
     * 
     * @param level
     * @param sort
     * @return
     */
    public static int getOrgSortCode(int level, int sort) {
        // Puts the level in the millions and the sort below it, so sort must stay under 1,000,000.
        // Example: level 3 and sort 25 give 3000025. int overflows for levels above 2147.
        return level * 1000000 + sort;
    }

    /**
     * 获取新增默认视图的组织排序编码
     * 
     * @param level
     * @return
     */
    public static int getNewOrgSortCode(int level) {
        // A new org uses the largest sort, 999999, so it orders after existing siblings at the
        // same level. Example: level 2 gives 2999999.
        return getOrgSortCode(level, 999999);
    }

    /**
     * 生成公共字段
     */
    public static void genCommonField(DynamicObject obj, boolean isHasCreator) {
        // A null object is ignored. Creator and modifier are set only on request, while both
        // timestamps always share one Date instance.
        if (obj == null)
            return;

        if (isHasCreator) {
            String userId = RequestContext.get().getUserId();
            obj.set("creator", userId);
            obj.set("modifier", userId);
        }

        Date dateTime = new Date();
        obj.set("createtime", dateTime);
        obj.set("enable", 1);
        obj.set("status", "C");
        obj.set("modifytime", dateTime);
    }

    /**
     * 获取基础组织分配字段对象
     * 
     * @param orgViewType
     * @return
     */
    public static DynamicObject getOrgBiz(String orgViewType) {
        // The fnumber and fname columns are aliased to number and name. queryOne returns one
        // matching base-type row or null.
        String selectFields =
            "id,fnumber number,fname name,ffieldname,propertyname,fuserdefine,isbasetype";
        QFilter defaultFilter = new QFilter("isbasetype", "=", Boolean.TRUE);
        QFilter viewFilter = new QFilter("fnumber", "=", orgViewType);
        QFilter[] filters = {defaultFilter, viewFilter};
        return QueryServiceHelper.queryOne("bos_org_biz", selectFields, filters);
    }

    /**
     * 获取基础组织分配字段名称
     * 
     * @param orgViewType
     * @return
     */
    public static String getOrgBizProName(String orgViewType) {
        // An empty string is returned when no base-type row exists for the view type.
        DynamicObject orgBiz = getOrgBiz(orgViewType);
        if (orgBiz == null) {
            return "";
        }
        return orgBiz.getString("propertyname");
    }

    /**
     * 更新指定组织视图上级
     * 
     * @param orgViewType
     */
    public static void updateViewParent(String orgViewType) {
        // Re-parents every org of the given view using the view "15" hierarchy. From each org's
        // current parent, the code walks up view-15 ancestors until one is flagged for this view
        // and present in it, then re-derives level, long number and full name. A blank view type
        // returns without any query.
        if (StringUtils.isBlank(orgViewType)) {
            return;
        }

        String viewProName = getOrgBizProName(orgViewType);

        Map<Long, DynamicObject> viewMap = new LinkedHashMap<>();
        getOrgLevelMap(orgViewType, viewProName, viewMap);

        // If either view has no rows, the method returns without saving.
        if (viewMap.size() == 0) {
            return;
        }

        // 获取视图15的组织级别
        Map<Long, DynamicObject> orgUnitMap = new LinkedHashMap<>();
        // Both maps are keyed by org ID and filled in long-number order, so genOrgViewParent can
        // look up any ancestor directly.
        getOrgLevelMap("15", viewProName, orgUnitMap);

        if (orgUnitMap.size() == 0) {
            return;
        }

        int viewCount = viewMap.size();
        List<DynamicObject> orgList = new ArrayList<>(viewCount);

        for (Entry<Long, DynamicObject> entry : viewMap.entrySet()) {
            DynamicObject org = entry.getValue();
            orgList.add(org);
            // Orgs with no parent or parent 0 keep their values but are still saved with the rest.
            DynamicObject parent = org.getDynamicObject("parent");
            if (parent == null) {
                continue;
            }

            long parentId = parent.getLong("id");
            if (parentId == 0) {
                continue;
            }

            genOrgViewParent(viewProName, parentId, orgUnitMap, viewMap, org);
        }

        // All rows of the view are saved together, whether or not their fields changed.
        SaveServiceHelper.save(orgList.toArray(new DynamicObject[viewCount]));
    }

    /**
     * The view's property name is appended to the selected fields when it is not blank, and
     * genOrgViewParent reads that same name from each row's org reference. Later rows for the same
     * org overwrite earlier ones in the map.
     */
    private static void getOrgLevelMap(String orgViewType, String viewProName,
            Map<Long, DynamicObject> viewMap) {
        StringBuilder selectFields = new StringBuilder();
        String commonFields = "id,org,parent,yzjorgid,yzjparentorgid,level,longnumber,fullname,isleaf,isctrlunit,isstatsum,isbizunit";
        selectFields.append(commonFields);
        
        if (StringUtils.isNotBlank(viewProName)) {
            selectFields.append(",");
            selectFields.append(viewProName);
        }

        QFilter viewFilter = OrgViewUtils.getOrgViewNumberFilter(orgViewType);
        QFilter[] filters = {viewFilter};
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure", 
                selectFields.toString(), filters, "longnumber");

        if (orgArr == null || orgArr.length == 0) {
            return;
        }

        DynamicObject orgUnit;
        for (DynamicObject orgObj : orgArr) {
            orgUnit = orgObj.getDynamicObject("org");
            if (orgUnit == null) {
                continue;
            }

            long orgId = orgUnit.getLong("id");
            viewMap.put(orgId, orgObj);
        }
    }

    /**
     * Walks up view "15". A flagged ancestor present in this view becomes the new parent;
     * otherwise the walk moves to that ancestor's view-15 parent. An ancestor missing from view 15
     * leaves the org unchanged. Example: X under P, P unflagged, P's parent Q flagged and present,
     * so X moves under Q.
     */
    private static void genOrgViewParent(String viewProName, long parentId,
            Map<Long, DynamicObject> orgUnitMap, Map<Long, DynamicObject> viewMap,
            DynamicObject org) {
        // Parent 0 means the walk passed the top. The org is attached to the root org's row in
        // this view when that row exists; otherwise it is made top-level.
        if (parentId == 0) {
            DynamicObject rootOrg = viewMap.get(OrgUnitServiceHelper.getRootOrgId());
            if (rootOrg != null) {
                genOrgViewNewParent(OrgUnitServiceHelper.getRootOrgId(), rootOrg, org);
            } else {
                genOrgViewNewParent(parentId, rootOrg, org);
            }
            return;
        }

        DynamicObject levelOrg = orgUnitMap.get(parentId);
        if (levelOrg == null) {
            return;
        }

        DynamicObject orgUnit = levelOrg.getDynamicObject("org");
        // The flag on the ancestor's org record decides whether that ancestor belongs to this
        // view.
        boolean isSelectedView = orgUnit.getBoolean(viewProName);

        if (isSelectedView) {
            DynamicObject parent = viewMap.get(parentId);
            if (parent != null) {
                genOrgViewNewParent(parentId, parent, org);
            } else {
                // A flagged ancestor missing from this view continues the walk. If it has no
                // view-15 parent, the walk stops and the org is unchanged.
                DynamicObject levelParent = levelOrg.getDynamicObject("parent");
                if (levelParent != null) {
                    genOrgViewParent(viewProName, levelParent.getLong("id"), orgUnitMap,
                        viewMap, org);
                }
            }
        } else {
            // An unflagged ancestor without a parent passes 0, which leads to the root case above.
            DynamicObject levelParent = levelOrg.getDynamicObject("parent");
            genOrgViewParent(viewProName, levelParent == null ? 0L : levelParent.getLong("id"),
                orgUnitMap, viewMap, org);
        }
    }

    /**
     * Marks the org as a leaf and stores the parent ID. Without a parent row it becomes level 1
     * with its own number and name. Otherwise the parent becomes non-leaf and the child's fields
     * extend the parent's. These flags can later be overwritten when another org names this one as
     * its parent.
     */
    private static void genOrgViewNewParent(long parentId, DynamicObject parentObj,
            DynamicObject orgObj) {
        DynamicObject org = orgObj.getDynamicObject("org");
        orgObj.set("isleaf", Boolean.TRUE);
        orgObj.set("isctrlunit", Boolean.FALSE);
        orgObj.set("isstatsum", Boolean.FALSE);
        orgObj.set("isbizunit", Boolean.TRUE);
        
        orgObj.set("parent", parentId);
        if (parentObj == null) {
            orgObj.set("level", 1);
            orgObj.set("longnumber", org.getString("number"));
            orgObj.set("fullname", org.getString("name"));
        } else {
            parentObj.set("isleaf", Boolean.FALSE);
            parentObj.set("isctrlunit", Boolean.TRUE);
            parentObj.set("isstatsum", Boolean.TRUE);
            parentObj.set("isbizunit", Boolean.FALSE);

            orgObj.set("yzjparentorgid", parentObj.get("yzjorgid"));
            orgObj.set("level", parentObj.getInt("level") + 1);
            orgObj.set("longnumber", parentObj.getString("longnumber")
                + "!" + org.getString("number"));
            orgObj.set("fullname", parentObj.getString("fullname")
                + OrgUnitServiceHelper.getOrgSeparation().getFullNameSep()
                + org.getString("name"));
        }
    }

    /**
     * 判断组织名称是否合法
     *            
     * @param view
     * @param str
     * @return
     */
    public static boolean isOrgNameValid(IFormView view, String str) {
        // Shows the message as an error notification and returns false, or returns true when the
        // message is blank.
        String msg = isOrgNameValid(str);
        if (StringUtils.isNotBlank(msg)) {
            view.showErrorNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 判断组织名称是否合法
     * 
     * @param str
     * @return
     */
    public static String isOrgNameValid(String str) {
        // A null separator makes the check look up the configured full-name separator.
        return isOrgNameValid(str, null);
    }

    /**
     * 判断组织名称是否合法
     * 
     * @param name
     * @param fullNameSep
     * @return
     */
    public static String isOrgNameValid(String name, String fullNameSep) {
        // Blank names get M00004, the literal "null" in any letter case gets M00033, and a
        // reserved character gets M00010 with the first offender. Example: "A\B" reports the
        // backslash.
        if (StringUtils.isBlank(name)) {
            return BaseMessage.getMessage("M00004");
        }

        if ("null".equals(name.toLowerCase())) {
            return BaseMessage.getMessage("M00033", name);
        }

        List<String> orgNameReserveChar = getOrgNameReserveChar(name, fullNameSep, true);

        if (!CollectionUtils.isEmpty(orgNameReserveChar)) {
            return BaseMessage.getMessage("M00010", orgNameReserveChar.get(0));
        }
        return "";
    }

    /**
     * 判断多语言组织名称是否合法
     * 
     * @param name
     * @param separation
     * @param enableLangMap
     * @param currentLang
     * @return
     */
    public static String isOrgNameValid(ILocaleString name, String separation,
            Map<String, String> enableLangMap, Lang currentLang) {
        // Checks each enabled language's value and skips blanks. The literal "null" check here is
        // case-sensitive. An offending value in currentLang returns M00010 at once. For other
        // languages M00202 is recorded with the map value, and the loop ends at the first offence
        // found after currentLang was checked, so the last recorded message is returned.
        if (name == null) {
            return BaseMessage.getMessage("M00004");
        }

        if (separation == null) {
            separation = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        }

        if (enableLangMap == null) {
            enableLangMap = BaseUtils.getEnableLangMap();
        }

        List<String> orgNameReserveChar;
        String nameValue;
        String errorMsg = "";
        // With no current language the first offending language ends the loop immediately.
        boolean checkedCurrentLang = currentLang == null;
        for (Entry<String, String> langEntry : enableLangMap.entrySet()) {
            nameValue = name.get(langEntry.getKey());
            if (StringUtils.isBlank(nameValue)) {
                continue;
            }
            
            if ("null".equals(nameValue)) {
                return BaseMessage.getMessage("M00033", nameValue);
            }
            
            boolean isCurrentLang = false;
            if (currentLang != null && langEntry.getKey().equalsIgnoreCase(currentLang.name())) {
                checkedCurrentLang = true;
                isCurrentLang = true;
            }

            orgNameReserveChar = getOrgNameReserveChar(nameValue, separation, true);
            if (orgNameReserveChar.isEmpty()) {
                continue;
            }

            if (isCurrentLang) {
                return BaseMessage.getMessage("M00010", orgNameReserveChar.get(0));
            }

            errorMsg = OrgMessage.getMessage("M00202", langEntry.getValue(),
                orgNameReserveChar.get(0));

            if (checkedCurrentLang) {
                break;
            }
        }
        return errorMsg;
    }

    /**
     * 获取多语言名称中包含的非法字符
     * 
     * @param name
     * @param enableLangMap
     * @param separation
     * @param checkCurrent
     * @return
     */
    public static Map<String, List<String>> getOrgNameReserveChar(ILocaleString name,
            Map<String, String> enableLangMap, String separation, boolean checkCurrent) {
        // Returns a one-entry map for the first language in enableLangMap order whose value holds
        // a reserved character, and an empty map otherwise.
        if (name == null) {
            return new HashMap<>(0);
        }

        if (enableLangMap == null) {
            enableLangMap = BaseUtils.getEnableLangMap();
        }

        if (separation == null) {
            separation = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        }

        List<String> orgNameReserveChar;
        String nameValue;
        for (Entry<String, String> langEntry : enableLangMap.entrySet()) {
            nameValue = name.get(langEntry.getKey());
            if (StringUtils.isBlank(nameValue)) {
                continue;
            }

            orgNameReserveChar = getOrgNameReserveChar(nameValue, separation, checkCurrent);
            if (!orgNameReserveChar.isEmpty()) {
                Map<String, List<String>> langSeparationMap = new HashMap<>(1);
                langSeparationMap.put(langEntry.getKey(), orgNameReserveChar);
                return langSeparationMap;
            }
        }
        return new HashMap<>(0);
    }

    /**
     * 获取组织名称保留字符
     * 
     * @param name
     * @param currentFullNameSep--当前全名称分隔符
     * @param checkCurrent--是否校验当前全名称分隔符
     * @return
     */
    public static List<String> getOrgNameReserveChar(String name, String currentFullNameSep,
            boolean checkCurrent) {
        // A backslash is always checked, and the full-name separator only when checkCurrent is
        // true. Results keep that order. Example: "A\B_C" with separator "_" gives ["\", "_"].
        // name must not be null.
        List<String> reserveChars = new ArrayList<>(2);
        List<String> splitChars = new ArrayList<>(2);
        splitChars.add("\\");
        if (checkCurrent) {
            if (currentFullNameSep == null) {
                currentFullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
            }
            splitChars.add(currentFullNameSep);
        }
        for (String splitStr : splitChars) {
            if (name.indexOf(splitStr) != -1) {
                reserveChars.add(splitStr);
            }
        }
        return reserveChars;
    }

    /**
     * 校验组织编码的合法性和唯一性
     * 
     * @param orgId
     * @param number
     * @return
     */
    public static String isOrgNumberValid(long orgId, String number) {
        // Uniqueness is checked only when the format check passes, so at most one message is
        // returned.
        String msg = isOrgNumberValid(number);
        if (StringUtils.isBlank(msg)) {
            msg = isOrgNumberExists(orgId, number);
        }
        return msg;
    }

    /**
     * 校验组织编码是否存在
     * 
     * @param orgId
     * @param number
     * @return
     */
    public static String isOrgNumberExists(long orgId, String number) {
        // A blank number skips the query. orgId 0 treats every match as a conflict, while any
        // other ID excludes the org itself, so keeping one's own number passes.
        if (StringUtils.isBlank(number)) {
            return "";
        }

        QFilter numberFilter = new QFilter("number", "=", number);
        if (orgId != 0) {
            QFilter idFilter = new QFilter("id", "!=", orgId);
            numberFilter = numberFilter.and(idFilter);
        }

        QFilter[] filters = {numberFilter};
        if (QueryServiceHelper.exists("bos_org", filters)) {
            return BaseMessage.getMessage("M00006");
        }
        return "";
    }

    /**
     * 判断组织编码是否合法
     * 
     * @param str
     * @return
     */
    public static boolean isOrgNumberValid(IFormView view, String str) {
        // Shows the message as an error notification and returns false when the number is not
        // valid.
        String msg = isOrgNumberValid(str);
        if (StringUtils.isNotBlank(msg)) {
            view.showErrorNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 判断组织编码是否合法
     * 
     * @param str
     * @return
     */
    public static String isOrgNumberValid(String str) {
        return isOrgNumberValid(str, null);
    }

    /**
     * 判断组织编码是否合法
     * 
     * @param number
     * @return
     */
    public static String isOrgNumberValid(String number, String longNumberSep) {
        // A blank number passes here, unlike a blank name. The literal "null" in any case gets
        // M00032, and a number containing the long-number separator gets M00009.
        if (StringUtils.isBlank(number)) {
            return "";
        }

        if ("null".equals(number.toLowerCase())) {
            return BaseMessage.getMessage("M00032", number);
        }

        if (longNumberSep == null) {
            longNumberSep = OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();
        }
        if (number.indexOf(longNumberSep) != -1) {
            return BaseMessage.getMessage("M00009", longNumberSep);
        }

        return "";
    }

    /**
     * 根据长编码，生成所有上级的长编码集合
     * 
     * @param longnumber
     * @return
     */
    public static List<String> getAllSuperiorLongnumber(String longnumber) {
        // Returns ancestors nearest first. Example: "A!B!C" gives ["A!B", "A"]. A blank value or
        // one without "!" gives an empty list.
        if (StringUtils.isBlank(longnumber) || longnumber.indexOf("!") == -1) {
            return new ArrayList<>(0);
        }

        List<String> superiorLongnumberSet = new ArrayList<>(32);

        String superiorLongnumber = StringUtils.substringBeforeLast(longnumber, "!");
        superiorLongnumberSet.add(superiorLongnumber);

        while (superiorLongnumber.indexOf("!") > 0) {
            superiorLongnumber = StringUtils.substringBeforeLast(superiorLongnumber, "!");
            superiorLongnumberSet.add(superiorLongnumber);
        }
        return superiorLongnumberSet;
    }

    /**
     * 同步更新组织编码和名称
     * 
     * @param orgEntity
     *            组织实体
     */
    @Deprecated
    public static void updateLongNumberAndFullname(OrgEntity orgEntity) {
        // Delegates with the name of zh_CN as the language.
        updateLongNumberAndFullname(orgEntity, Lang.zh_CN.name());
    }

    /**
     * 同步更新组织编码和名称
     * 
     * @param orgEntity
     *            组织实体
     * @param language
     *            默认语言
     */
    @Deprecated
    public static void updateLongNumberAndFullname(OrgEntity orgEntity, String language) {
        // Overwrites number and name on the base record, then saves it and rebuilds the structure
        // rows under one transaction handle. Any exception is logged, the transaction is marked
        // for rollback and the exception is rethrown, and the handle is always closed.
        if (orgEntity == null) {
            return;
        }

        QFilter filter = new QFilter("id", "=", orgEntity.getId());
        QFilter[] filters = {filter};
        DynamicObject[] orgObjArr = BusinessDataServiceHelper
            .load("bos_org", "id,number,name", filters);
        if (orgObjArr == null || orgObjArr.length == 0) {
            return;
        }

        for (DynamicObject orgObj : orgObjArr) {
            orgObj.set("number", orgEntity.getNumber());
            orgObj.set("name", orgEntity.getName());
        }

        TXHandle h = TX.required();
        try {
            SaveServiceHelper.save(orgObjArr);
            updateOrgStructureByBaseInfo(orgEntity.getId());
        } catch (Exception e) {
            log.error("[updateLongNumberAndFullname]更新组织长编码和长名称出现异常：" + e.getMessage(), e);
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }
    }

    /**
     * 判断组织编码是否为不支持数字（1-1000）
     * 
     * @param view
     * @param number
     * @param check
     * @return
     */
    public static boolean isNumberUnSupport(IFormView view, String number, boolean check) {
        // Returns false when the check is off, or when the number is blank, starts with "0" or is
        // not numeric. BigDecimal avoids overflow on long digit strings. Example: "1000" is
        // rejected with a tip, while "1001" and "0100" pass.
        if (!check) {
            return false;
        }

        if (StringUtils.isBlank(number) || number.startsWith("0")
            || !StringUtils.isNumeric(number)) {
            return false;
        }

        BigDecimal num = new BigDecimal(number);
        if (num.compareTo(new BigDecimal(RESERVED_NUMBER_MIN)) >= 0
            && num.compareTo(new BigDecimal(RESERVED_NUMBER_MAX)) <= 0) {
            view.showTipNotification(
                BaseMessage.getMessage("M00066", RESERVED_NUMBER_MIN, RESERVED_NUMBER_MAX));
            return true;
        }
        return false;
    }

    /**
     * 根据组织基础数据，更新组织的长名称、长编码
     * 
     * @param orgId
     *            组织ID
     */
    @Deprecated
    public static void updateOrgStructureByBaseInfo(long orgId) {
        // For each cached view schema, rebuilds this org's row from its parent's row in the same
        // view, saves it, then rebuilds every descendant. A zero ID or an empty schema cache
        // returns before opening a transaction.
        if (orgId == 0) {
            return;
        }

        Map<Object, DynamicObject> viewObjMap = BusinessDataServiceHelper
            .loadFromCache("bos_org_viewschema", null);
        if (viewObjMap == null || viewObjMap.isEmpty()) {
            return;
        }

        TXHandle h = TX.required();
        try {
            QFilter orgFilter = new QFilter("org", "=", orgId);

            QFilter viewFilter;
            QFilter[] filters;
            DynamicObject orgObj;
            String oldLongNumber;
            for (Entry<Object, DynamicObject> viewEntry : viewObjMap.entrySet()) {
                Object viewId = viewEntry.getKey();
                viewFilter = new QFilter("view", "=", viewId);
                filters = new QFilter[] {viewFilter, orgFilter};
                DynamicObject[] structObjArr = getOrgStructureByBaseInfo(filters);
                if (structObjArr == null || structObjArr.length == 0) {
                    continue;
                }

                Map<Long, DynamicObject> parentStructMap = new HashMap<>();
                // Only the first row sorted by long number is used. Its old long number is
                // captured before rebuilding, because descendants still carry the old prefix.
                DynamicObject structObj = structObjArr[0];
                oldLongNumber = structObj.getString("longnumber");
                orgObj = structObj.getDynamicObject("org");
                if (orgObj == null) {
                    continue;
                }

                // The parent's row in the same view goes into parentStructMap. If no such row
                // exists, the org is rebuilt as top-level at level 1.
                DynamicObject parentOrgObj = structObj.getDynamicObject("parent");
                if (parentOrgObj != null) {
                    QFilter parentOrgFilter = new QFilter("org", "=",
                        parentOrgObj.getPkValue());
                    QFilter[] parentFilters = {viewFilter, parentOrgFilter};
                    DynamicObject[] parentStructObjArr = getOrgStructureByBaseInfo(parentFilters);
                    if (parentStructObjArr != null && parentStructObjArr.length != 0) {
                        parentStructMap.put(parentOrgObj.getLong("id"),
                            parentStructObjArr[0]);
                    }
                }

                generateOrgStructureByBaseInfo(structObj, parentStructMap);

                SaveServiceHelper.save(structObjArr);

                // Descendants are found by the old prefix and rebuilt from the map, which already
                // holds this org's updated row.
                updateSubOrgStructureByBaseInfo(viewId, oldLongNumber, parentStructMap);
            }
        } catch (Exception e) {
            log.error("[updateOrgStructureByBaseInfo]更新组织长编码和长名称出现异常：" + e.getMessage(), e);
            h.markRollback();
            throw e;
        } finally {
            h.close();
        }
    }

    /**
     * 根据组织视图和上级长编码，更新该组织的下级组织的长名称、长编码
     * 
     * @param viewId
     *            组织视图ID
     * @param parentLongNumber
     *            修改前的上级长编码
     * @param parentStructMap
     *            上级组织视图集合
     */
    @Deprecated
    public static void updateSubOrgStructureByBaseInfo(Object viewId, String parentLongNumber,
            Map<Long, DynamicObject> parentStructMap) {
        QFilter orgFilter = new QFilter("view", "=", viewId);
        // Rows are sorted by long number, and a parent's long number is a prefix of its
        // descendants', so each parent is rebuilt and registered before its children read it.
        String oldLongNumberFilter = parentLongNumber + "!" + "%";
        QFilter longNumberFilter = QFilter.like("longnumber", oldLongNumberFilter);
        QFilter[] filters = {orgFilter, longNumberFilter};
        DynamicObject[] structObjArr = getOrgStructureByBaseInfo(filters);
        if (structObjArr == null || structObjArr.length == 0) {
            return;
        }

        for (DynamicObject structObj : structObjArr) {
            generateOrgStructureByBaseInfo(structObj, parentStructMap);
        }
        SaveServiceHelper.save(structObjArr);
    }

    @Deprecated
    public static DynamicObject[] getOrgStructureByBaseInfo(QFilter[] filters) {
        // Loads only the hierarchy fields and sorts by long number, which the cascading rebuild
        // relies on.
        String selectFields = "id,view,org,parent,longnumber,fullname,level";
        return BusinessDataServiceHelper.load("bos_org_structure", selectFields,
            filters, "longnumber");

    }

    @Deprecated
    public static void generateOrgStructureByBaseInfo(DynamicObject structObj,
            Map<Long, DynamicObject> parentStructMap) {
        // Example: parent row "G!S", "Group_Sales", level 2, org number "E" and name "East" with
        // separator "_" give "G!S!E", "Group_Sales_East" and level 3. The row is then registered
        // under its org ID so its children can find it. Leaf flags are not changed.
        DynamicObject orgObj = structObj.getDynamicObject("org");
        if (orgObj == null) {
            return;
        }

        DynamicObject parentStructObj = null;
        DynamicObject parentOrgObj = structObj.getDynamicObject("parent");
        if (parentOrgObj != null) {
            parentStructObj = parentStructMap.get(parentOrgObj.getLong("id"));
        }

        if (parentStructObj == null) {
            structObj.set("level", 1);
            structObj.set("longnumber", orgObj.getString("number"));
            structObj.set("fullname", orgObj.getString("name"));
        } else {
            structObj.set("level", parentStructObj.getInt("level") + 1);
            structObj.set("longnumber",
                parentStructObj.getString("longnumber")
                    + "!" + orgObj.getString("number"));
            structObj.set("fullname",
                parentStructObj.getString("fullname")
                    + OrgUnitServiceHelper.getOrgSeparation().getFullNameSep()
                    + orgObj.getString("name"));
        }

        parentStructMap.put(orgObj.getLong("id"), structObj);
    }
}
