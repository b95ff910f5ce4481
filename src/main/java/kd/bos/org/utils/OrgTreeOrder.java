/*
 * Builds a forest from a flat list of organization maps by nesting each node in a "children" map
 * on its parent's own map, and offers static helpers to search that nested structure. order()
 * makes one pass over the list. A node whose parent was already seen goes straight into that
 * parent's children; otherwise it is kept as a root, and acceptChildren later moves such waiting
 * roots under a parent that shows up after them. The input maps are changed in place, so the
 * returned roots share them with the caller's list. find, findChildren and findChildrenId walk the
 * "children" maps recursively and expect ids stored as Long.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 组织树按照上下级归集排序算法
 */
public class OrgTreeOrder {

	private static final Log log = LogFactory.getLog(OrgTreeOrder.class);

	/**
	 * 组织列表
	 */
	private final List<Map<String, Object>> param;
	
	/**
	 * 存储组织ID
	 */
	private final List<Long> ids;
	
	/**
	 * 上级组织ID的键值
	 */
	private String parentKey = "parentId";

	/**
	 * Uses the default parent key "parentId"; ids is only sized here and gets filled by order().
	 */
	public OrgTreeOrder(List<Map<String, Object>> param) {
		this.param = param;
		if (this.param == null) {
			ids = new ArrayList<>(0);
		} else {
			ids = new ArrayList<>(param.size());
		}
	}

	/**
	 * Same as the other constructor, but reads each node's parent id from the given key instead.
	 */
	public OrgTreeOrder(List<Map<String, Object>> param, String parentKey) {
		this.param = param;
		if (this.param == null) {
			ids = new ArrayList<>(0);
		} else {
			ids = new ArrayList<>(param.size());
		}
		this.parentKey = parentKey;
	}

	/**
	 * Returns the root nodes keyed by id, in the order they first appear. It returns an empty map
	 * for null or empty input, and throws KDBizException for a node with a blank id or a null
	 * parent value.
	 */
	public Map<Object, Map<String, Object>> order() {
		// 组织为空
		if (CollectionUtils.isEmpty(param)) {
			return new HashMap<>(0);
		}
		
		log.info("开始执行组织树按照上下级排序。");
		int count = param.size();
		// Example: [B(id 2, parent 1), A(id 1, parent 0)] first makes B a root and queues it under
		// 1. A then becomes a root, collects B into A.children and removes 2 from the roots,
		// leaving {1: A}.
		Map<Object, Map<String, Object>> orgLevelMap = new LinkedHashMap<>(count);
		// allNodeMap holds the nodes already seen; parentNodeMap groups nodes by their raw parent
		// value so a later parent can collect them.
		Map<Object, Map<String, Object>> allNodeMap = new HashMap<>(count);
		Map<Object, List<Map<String, Object>>> parentNodeMap = new HashMap<>(count);
		Object id;
		Object parentId;
		for (Map<String, Object> orgMap : param) {
			// 组织ID为空
			id = orgMap.get("id");
			// The id must also parse as a long, because it is recorded below through Long.valueOf.
			if (StringUtils.isBlank(id)) {
				throw new KDBizException(BaseMessage.getMessage("M00015", ResManager.loadKDString("组织(id)",
						"OrgTreeOrder_0", "bos-org-common", new Object[0])));
			} 

			/* 记录组织ID */
			ids.add(Long.valueOf(id.toString()));

			// 上级ORGID为空
			parentId = orgMap.get(parentKey);
			if (parentId == null) {
				throw new KDBizException(BaseMessage.getMessage("M00015", ResManager.loadKDString("上级组织(parentId)",
						"OrgTreeOrder_1", "bos-org-common", new Object[0])));
			} else if (StringUtils.isBlank(parentId)) {
				// A blank but non-null parent becomes "0" or 0L, so it is looked up as a parent
				// key rather than rejected.
				if (parentId instanceof String) {
					parentId = "0";
				} else {
					parentId = 0L;
				}
			}

			// 上级组织为空表示是顶级组织
			Map<String, Object> parentMap = allNodeMap.get(parentId);
			// Lookup uses equals, so a parent id only matches an id of the same type: "1" does not
			// find 1L.
			if (parentMap == null) {
				// 记录顶级组织
				orgLevelMap.put(id, orgMap);
			} else {
				// 子组织作为上级组织的子节点
				addChild(parentMap, orgMap);
			}

			// 获取上级组织的子结点
			acceptChildren(orgLevelMap, orgMap, parentNodeMap);
			// 记录全部结点
			allNodeMap.put(id, orgMap);
		}
		log.info("完成执行组织树按照上下级排序：" + orgLevelMap.keySet());
		return orgLevelMap;
	}
	
	/**
	 * 
	 *<br>获取全部组织ID。</br>
	 *<p>与传入的组织列表相同</p>
	 * @return List<Long>
	 */
	public List<Long> getIds() {
		// Returns the live list filled by order(), in input order; it stays empty until order()
		// runs.
		return ids;
	}
	
	/**
	 * 
	 *<br>获取指定组织数据。</br>
	 *
	 * @param orgDataMap  组织数据。
	 * @param orgId  组织ID。
	 * @return 指定组织数据。
	 */
	public static Map<String, Object> find(Map<String, Object> orgDataMap, long orgId) {
		// 组织为空
		if (orgDataMap == null) {
			return new HashMap<>(0);
		}
		
		// 组织不存在ID信息
		Map<String, Object> dataMap = new HashMap<>(orgDataMap.size());
		// The cast expects ids stored as Long.
		Long id = (Long) orgDataMap.get("id");
		if (id == null) {
			return dataMap;
		}
		
		// 找到相同ID组织，直接返回
		if (id.longValue() == orgId) {
			// Returns a shallow copy, so its "children" map is still shared with the tree.
			dataMap.putAll(orgDataMap);
			return dataMap;
		}
		
		// 没有子节点，直接返回
		Map<Object, Map<String, Object>> childrenMap = (Map<Object, Map<String, Object>>) orgDataMap.get("children");
		if (CollectionUtils.isEmpty(childrenMap)) {
			return dataMap;
		}
		
		// 递归获取子节点组织数据
		for (Map<String, Object> subOrg : childrenMap.values()) {
			// Depth-first search that stops at the first subtree yielding a non-empty copy; an
			// empty map means the id was not found.
			dataMap = find(subOrg, orgId);
			if (!dataMap.isEmpty()) {
				break;
			}
		}

		return dataMap;
	}	
	
	/**
	 * 
	 *<br>获取指定组织子组织数据。</br>
	 *
	 * @param orgDataMap  组织数据。
	 * @param children 子组织数据列表。
	 * @param findAll 是否递归。
	 */
	public static void findChildren(Map<String, Object> orgDataMap, List<Map<String, Object>> children, boolean findAll) {
		// 组织数据与子组织数据列表为空
		if (orgDataMap == null || children == null) {
			return;
		}
		
		// 没有子节点
		Map<Object, Map<String, Object>> childrenMap = (Map<Object, Map<String, Object>>) orgDataMap.get("children");
		if (CollectionUtils.isEmpty(childrenMap)) {
			return;
		}
		
		// Appends in the children map's insertion order; with findAll the result is pre-order,
		// with each node followed by its whole subtree.
		for (Map<String, Object> subOrg : childrenMap.values()) {
			// 获取子节点
			children.add(subOrg);
			// 递归获取子节点
			if (findAll) {
				findChildren(subOrg, children, findAll);
			}
		}
	}	
	
	/**
	 * 
	 *<br>获取指定组织子组织数据ID。</br>
	 *
	 * @param orgDataMap  组织数据。
	 * @param orgIds 子组织ID列表。
	 * @param findAll 是否递归。
	 */
	public static void findChildrenId(Map<String, Object> orgDataMap, List<Long> orgIds, boolean findAll) {
		// 组织数据或子组织ID列表为空
		if (orgDataMap == null || orgIds == null) {
			return;
		}
		
		// 没有子节点
		Map<Object, Map<String, Object>> childrenMap = (Map<Object, Map<String, Object>>) orgDataMap.get("children");
		if (CollectionUtils.isEmpty(childrenMap)) {
			return;
		}
		
		Long orgId;
		for (Map<String, Object> subOrg : childrenMap.values()) {
			orgId = (Long) subOrg.get("id");
			// 子组织的组织ID为空
			if (orgId == null) {
				// A child without an id is skipped together with its whole subtree, because the
				// recursion below is never reached.
				continue;
			}
			
			// 获取子节点的组织ID
			orgIds.add(orgId);
			// 递归获取子节点组织ID
			if (findAll) {
				findChildrenId(subOrg, orgIds, findAll);
			}
		}
	}	

	/**
	 * 
	 *<br>获取上级节点下级子节点数据。</br>
	 *
	 * @param orgLevelMap 组织节点归集信息。
	 * @param nodeMap 组织节点数据。
	 * @param parentNodeMap 上级组织子节点列表。（上级节点ID - 子节点数据列表）
	 */
	private void acceptChildren(Map<Object, Map<String, Object>> orgLevelMap, Map<String, Object> nodeMap, Map<Object, List<Map<String, Object>>> parentNodeMap) {
		// Nodes that arrived before this one and named it as parent are taken out of the waiting
		// map and nested under it, so they stop being roots.
		List<Map<String, Object>>  subNodes = parentNodeMap.remove(nodeMap.get("id"));
		List<Object> subNodeIds = addChildren(nodeMap, subNodes);
		for (Object subNodeId : subNodeIds) {
			// 下级组织调整到“children”字段中。
			orgLevelMap.remove(subNodeId);
		}		
		
		// Reads the raw parent value, not the blank-normalized one, and queues this node under it
		// in case its parent appears later.
		Object parentId = nodeMap.get(parentKey);
		subNodes = parentNodeMap.get(parentId);
		if (subNodes == null) {
			subNodes = new ArrayList<>();
			parentNodeMap.put(parentId, subNodes);
		}
		subNodes.add(nodeMap);		
	}	
	
	/**
	 * 
	 *<br>追加上级组织子节点数据。</br>
	 *
	 * @param nodeMap  组织节点信息。
	 * @param childNodeMap  上级组织子节点数据。
	 */
	private void addChild(Map<String, Object> nodeMap, Map<String, Object> childNodeMap) {
		addChildren(nodeMap, Collections.singletonList(childNodeMap));
	}
	
	/**
	 * 
	 *<br>追加组织子节点列表。</br>
	 *
	 * @param nodeMap 组织节点信息。
	 * @param children  组织子节点列表。
	 */
	private List<Object> addChildren(Map<String, Object> nodeMap, List<Map<String, Object>> children) {
		if (children == null) {
			return new ArrayList<>(0);
		}

		// 设置组织子节点
		Map<Object,Map<String, Object>> childrenMap = (Map<Object,Map<String, Object>>) nodeMap.get("children");
		// The children map is created once per parent and then reused. Being a LinkedHashMap, it
		// keeps arrival order, and a repeated child id replaces the earlier entry.
		if (childrenMap == null) {
			childrenMap = new LinkedHashMap<>(children.size());
			nodeMap.put("children", childrenMap);
		}
		List<Object> ids = new ArrayList<>(children.size());
		for (Map<String, Object> childNodeMap : children) {
			Object id = childNodeMap.get("id");
			childrenMap.put(id, childNodeMap);
			ids.add(id);
		}
		// The returned ids let acceptChildren drop the moved nodes from the root map.
		return ids;
	}
}
