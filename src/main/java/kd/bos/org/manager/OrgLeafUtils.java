/*
 * Keeps the isleaf flag of bos_org_structure rows, with the isctrlunit, isstatsum and isbizunit
 * flags tied to it, in step with whether each node still has children in its view. Org ids are
 * turned into their parent ids grouped by view number. Those parents are then checked for
 * remaining children: parents that still have children are marked non-leaf and the rest are marked
 * leaf. genFilter turns per-view id lists into OR'ed filters, and updateOrgLeaf loads, adjusts and
 * saves the matching rows.
 */
package kd.bos.org.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织叶子节点相关工具类。
 */
public class OrgLeafUtils {
	
	private static final Log log = LogFactory.getLog(OrgLeafUtils.class);

	/**
	 * 更新父级组织节点为非叶子节点
	 * 
	 * @param orgIds 组织集合
	 */
	public static void updateParentOrgLeaf(List<Long> orgIds) {
		// Parents come from every structure row of the given orgs, so an org present in two views
		// adds a parent under each view.
		Map<String, List<Long>> viewOrgMap = getParentViewMapByOrgId(orgIds);
		updateParentOrgLeaf(viewOrgMap);
	}

	/**
	 * 更新父级组织节点为非叶子节点
	 * 
	 * @param viewOrgMap 组织方案下的组织集合
	 */
	public static void updateParentOrgLeaf(Map<String, List<Long>> viewOrgMap) {
		if (viewOrgMap == null || viewOrgMap.isEmpty()) {
			log.info("参数不能为空");
			return;
		}
		// Matches rows whose parent is a listed id within the same view. The filter is null when
		// every entry has a blank view or an empty list.
		QFilter filter = genParentViewFilter(viewOrgMap);
		if (filter == null) {
			log.info("过滤不能条件为空");
			return;
		}

		// 查找父级组织是否还有其他下级
		String selectFields = "id,view.number view,parent";
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection subOrgCol = QueryServiceHelper.query("bos_org_structure", selectFields,
				filters);
		// 更新父级组织的叶子节点标识
		if (Utils.isListEmpty(subOrgCol)) {
			// No child rows were found at all, so every listed parent becomes a leaf.
			updateOrgLeaf(genOrgViewFilter(viewOrgMap), true);
			return;
		}
		// Besides returning the parents that still have children, this replaces the lists in
		// viewOrgMap with copies that lack those parents. The caller's map is therefore changed,
		// and the next two calls work on disjoint sets of parents.
		Map<String, List<Long>> hasSubOrgMap = getHasSubOrgMap(viewOrgMap, subOrgCol);
		updateOrgLeaf(genOrgViewFilter(hasSubOrgMap), false);
		// Must run after the removal above. If every parent had children, the lists are empty, the
		// filter is null and updateOrgLeaf only logs.
		updateOrgLeaf(genOrgViewFilter(viewOrgMap), true);
	}

	/**
	 * 更新组织节点的叶子节点标识。
	 * 
	 * @param filter 过滤条件
	 * @param isLeaf 是否叶子节点
	 */
	public static void updateOrgLeaf(QFilter filter, boolean isLeaf) {
		if (filter == null) {
			log.info("参数不能为空");
			return;
		}
		String selectProperties = "id,org,view,isleaf,isctrlunit,isstatsum,isbizunit";
		QFilter[] filters = new QFilter[] { filter };
		DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure",
				selectProperties, filters);
		if (orgArr == null || orgArr.length == 0) {
			return;
		}
		boolean isChanged = false;
		for (DynamicObject org : orgArr) {
			if (isLeaf != org.getBoolean("isleaf")) {
				isChanged = true;
				genLeafOrgObj(org, isLeaf);
			}
		}
		// The whole loaded array is saved, unchanged rows included, but only when at least one
		// row's flag flipped.
		if (isChanged) {
			SaveServiceHelper.save(orgArr);
		}
	}

	/**
	 * 生成叶子节点对象。
	 * 
	 * @param org 组织架构对象
	 * @param isLeaf 是否叶子节点
	 */
	private static void genLeafOrgObj(DynamicObject org, boolean isLeaf) {
		org.set("isleaf", isLeaf);
		DynamicObject viewObj = org.getDynamicObject("view");
		String treeType = viewObj.getString("treetype");
		if ("16".equals(treeType)) {
			DynamicObject orgObj = org.getDynamicObject("org");
			// Parses as (orgObj != null && root) || !isLeaf. In tree type "16", a leaf is a
			// control unit only if it is the root org, while a non-leaf always is one. Other tree
			// types always set the flag.
			if (orgObj != null && OrgUnitServiceHelper.getRootOrgId() == orgObj.getLong("id") || !isLeaf) {
				org.set("isctrlunit", Boolean.TRUE);
			} else {
				org.set("isctrlunit", Boolean.FALSE);
			}
		} else {
			org.set("isctrlunit", Boolean.TRUE);
		}
		org.set("isstatsum", !isLeaf);
		org.set("isbizunit", isLeaf);
	}

	/**
	 * 以父级组织为过滤条件， 生成过滤
	 * 
	 * @param viewOrgMap 组织方案对应的组织集合
	 * @return 过滤
	 */
	public static QFilter genParentViewFilter(Map<String, List<Long>> viewOrgMap) {
		return genFilter(viewOrgMap, "parent");
	}

	/**
	 * 以组织为过滤条件， 生成过滤
	 * 
	 * @param viewOrgMap 组织方案对应的组织集合
	 * @return 过滤
	 */
	public static QFilter genOrgViewFilter(Map<String, List<Long>> viewOrgMap) {
		return genFilter(viewOrgMap, "org");
	}

	/**
	 * 查询组织对应的父级组织，并按照组织方案分表
	 * 
	 * @param orgIds 组织集合
	 * @return Map, key 组织方案编码，value 组织方案对应的组织ID集合
	 */
	public static Map<String, List<Long>> getParentViewMapByOrgId(List<Long> orgIds) {
		String selectFields = "id,view.number view,parent";
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter[] filters = new QFilter[] { orgFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields,
				filters);
		if (Utils.isListEmpty(orgCol)) {
			return new HashMap<String, List<Long>>(0);
		}
		Map<String, List<Long>> viewOrgMap = new HashMap<>(orgCol.size());
		for (DynamicObject org : orgCol) {
			String view = org.getString("view");
			List<Long> parentIds = viewOrgMap.get(view);
			if (parentIds == null) {
				parentIds = new ArrayList<Long>();
				viewOrgMap.put(view, parentIds);
			}
			// 父ID不能重复
			long parentId = org.getLong("parent");
			// Keeps each parent once per view: two orgs sharing parent 5 in view V give V -> [5].
			if (!parentIds.contains(parentId)) {
				parentIds.add(parentId);
			}
		}
		return viewOrgMap;
	}

	/**
	 * 生成过滤条件。
	 * 
	 * @param viewOrgMap 组织方案对应的组织集合
	 * @param fieldName  字段
	 * @return 过滤条件
	 */
	private static QFilter genFilter(Map<String, List<Long>> viewOrgMap, String fieldName) {
		QFilter filter = null;
		if (viewOrgMap.isEmpty()) {
			return filter;
		}
		for (Map.Entry<String, List<Long>> entry : viewOrgMap.entrySet()) {
			String orgViewType = entry.getKey();
			if (StringUtils.isBlank(orgViewType)) {
				continue;
			}
			List<Long> orgIds = entry.getValue();
			if (Utils.isListEmpty(orgIds)) {
				continue;
			}
			// Each usable entry becomes (view.number = key AND field in ids), and the entries are
			// OR'ed. For example, {A:[1,2], B:[3]} with "parent" gives (view A and parent in 1,2)
			// or (view B and parent in 3).
			QFilter viewFilter = new QFilter("view.number", "=", orgViewType);
			QFilter orgFilter = new QFilter(fieldName, "in", orgIds);
			viewFilter = viewFilter.and(orgFilter);
			if (filter == null) {
				filter = viewFilter;
			} else {
				filter = filter.or(viewFilter);
			}
		}
		return filter;
	}

	/**
	 * 获取组织集合中有下级的组织Map和更新组织集合中对应的组织。
	 * 
	 * @param viewOrgMap   组织方案对应的下级组织父ID集合
	 * @param subOrgCol 组织方案对应的下级组织
	 * @return 组织方案对应的有下级的组织Map。
	 */
	private static Map<String, List<Long>> getHasSubOrgMap(Map<String, List<Long>> viewOrgMap,
			DynamicObjectCollection subOrgCol) {
		Map<String, List<Long>> hasSubOrgMap = new HashMap<>(subOrgCol.size());
		for (DynamicObject subOrg : subOrgCol) {
			String orgViewType = subOrg.getString("view");
			long parentId = subOrg.getLong("parent");
			List<Long> parentIds = hasSubOrgMap.get(orgViewType);
			if (parentIds == null) {
				parentIds = new ArrayList<Long>();
				hasSubOrgMap.put(orgViewType, parentIds);
			}
			if (!parentIds.contains(parentId)) {
				parentIds.add(parentId);
			}

			// A view whose list was emptied by earlier removals is dropped from the map, though
			// hasSubOrgMap still records the parent.
			List<Long> orgIds = viewOrgMap.get(orgViewType);
			if (Utils.isListEmpty(orgIds)) {
				viewOrgMap.remove(orgViewType);
				continue;
			}
			List<Long> tempOrgIds = new ArrayList<Long>(orgIds);
			viewOrgMap.put(orgViewType, tempOrgIds);
			// Works on a copy, so the caller's original list is untouched. parentId is boxed to
			// Long, so remove(Object) drops the id value rather than an index.
			tempOrgIds.remove(parentId);
		}
		return hasSubOrgMap;
	}

}
