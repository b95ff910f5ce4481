/*
 * Builds and searches a lazily loaded organization tree for list and form views, and formats
 * organization node labels. Child nodes come from the org structure table under a view filter, and
 * each row becomes a TreeNode through genTreeNode. A search queries matching organizations, loads
 * and expands each hit's ancestor chain, and checks and focuses one hit per call. The remaining
 * hits, the last search text and the view number are kept in the page cache, so repeating a search
 * steps to the next hit. A second page-cache pair remembers the last list selection, so tree focus
 * follows list clicks that change one row.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 组织树公共处理
 */
@SdkPublic
public class OrgTreeUtils {

	/**
	 * App parameter key whose value is a label pattern; getOrgTreeNodeFormat turns its "number"
	 * and "name" words into the two placeholder tokens below.
	 */
	private static final String PARAM_ORG_TREENODE_FORMAT = "orgtreenodeformat";
	private static final String FORMAT_NODE_NUMBER = "!_!number!_!";
	private static final String FORMAT_NODE_NAME = "!_!name!_!";

	/**
	 * Page-cache keys holding the primary key and the row count of the previous list selection;
	 * focusTreeNodeAfterListRowClick compares against them.
	 */
	private static final String LASTTIME_SELECTED_PK_CACHE = "lasttimeSelectedPKCache";
	private static final String LASTTIME_SELECTED_COUNT_CACHE = "lasttimeSelectedCountCache";
	/** TreeNodeId常量：外部用户类型 */
	private static final String NODE_ID_EXTERNAL_USER_TYPE = "externalUserType";

	public static final String CUSTOM_ROOT_ID = "rootId";//定制根节点ID
	/** 根组织Id */
	public static final String PARAM_INIT_ROOT_ORG_ID = "initRootOrgId";
	/** 焦点组织Id */
	public static final String PARAM_INIT_ORG_ID = "initOrgId";
	/** 是否显示全部组织单选框 */
	public static final String CHECKBOX_SHOWALLORG = "showallorg";
	/**
	 * Page-cache flag set when a search clicks a tree node; the next list row click event reads
	 * and removes it and does not move the focus.
	 */
	public static final String ORG_TREE_TRIGGER_BY_SEARCH = "orgTreeTriggerBySearch";
	/**
	 * 组织树搜索命中结果阈值，超出后需按组织过滤条件过滤一遍命中结果
	 */
	private static final int SEARCH_THRESHOLD = 100;

	/**
	 * 查询组织名称
	 * 
	 * 
	 * @param nodeId
	 * @return 组织名称
	 */
	public static String getOrgNameByNodeId(long nodeId) {
		// Returns the localized "all" text when no bos_org row has this id, so callers always get
		// a label.
		String selectFields = "id,name";
		QFilter idFilter = new QFilter("id", QCP.equals, nodeId);
		QFilter[] filters = new QFilter[] { idFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", selectFields, filters);
		if (Utils.isListEmpty(orgCol)) {
			return ResManager.loadKDString("全部", "OrgTreeUtils_0", "bos-org-common");
		}
		return orgCol.get(0).getString("name");
	}

	private static TreeNode getDefaultRootNode(String nodeId) {
		return new TreeNode("", nodeId, ResManager.loadKDString("全部", "OrgTreeUtils_0", "bos-org-common"));
	}

	/**
	 * 根据组织Id生成树根节点，若无此组织则返回虚拟根节点
	 * 
	 * @param nodeId
	 *            根组织Id
	 * @param orgViewType
	 *            视图方案
	 * @return 组织树根节点
	 */
	public static TreeNode genRootNodeByNodeId(String nodeId, String orgViewType) {
		// Long.valueOf throws on a blank or non-numeric nodeId; a missing structure row falls back
		// to an unnamed-org root node that keeps the given id.
		String selectFields = "id,org.name name,longnumber";
		QFilter idFilter = new QFilter("org", QCP.equals, Long.valueOf(nodeId));
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
		QFilter[] filters = new QFilter[] { idFilter, viewFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
		if (Utils.isListEmpty(orgCol)) {
			return getDefaultRootNode(nodeId);
		}

		DynamicObject org = orgCol.get(0);
		TreeNode root = new TreeNode("", nodeId, org.getString("name"));
		root.setLongNumber(org.getString("longnumber"));
		root.setIsOpened(true);
		return root;
	}
	
	/**
	 * Uses the first child of parentId, ordered by level, as the root; it clears the parent id so
	 * the node is a top-level root. With no children it returns the default "all" root with id
	 * "-1".
	 */
	public static TreeNode queryRootNode(String parentId,String orgViewType) {
		TreeNode root = null;
		List<TreeNode> rootNodeList =OrgTreeUtils.queryChildNodes(parentId, orgViewType, null, "level");
		if(Utils.isListNotEmpty(rootNodeList)) {
			root = rootNodeList.get(0);
			root.setParentid("");
			root.setIsOpened(true);
		}else {
			root =OrgTreeUtils.getDefaultRootNode("-1");
		}
		return root;
	}

	/**
	 * 查询组织树子节点
	 * 
	 * @param parentId
	 *            父组织Id
	 * @param orgViewType
	 *            组织视图类型
	 * @param otherFilter
	 *            附加过滤条件，可为null
	 * @param orderBy
	 * @return 子节点
	 */
	@Deprecated
	public static List<TreeNode> queryChildNodes(String parentId, String orgViewType, QFilter otherFilter,
			String orderBy) {
		// Builds one TreeNode per direct child; non-leaf rows get an empty children list, so the
		// tree shows them as expandable without loading them.
		List<TreeNode> childNodes = new ArrayList<>();
		DynamicObjectCollection subOrgCol = getSubOrgByParentId(parentId, orgViewType, otherFilter, orderBy, false);
		if (Utils.isListEmpty(subOrgCol)) {
			return childNodes;
		}

		for (DynamicObject orgObj : subOrgCol) {
			childNodes.add(genTreeNode(orgObj));
		}
		return childNodes;
	}
	
	/**
	 * Same as queryChildNodes, but leaf organizations that have at least one bos_bizpartneruser
	 * row also get an empty children list, so they too can be expanded.
	 */
	public static List<TreeNode> queryChildNodesForUser(String parentId, String orgViewType, QFilter otherFilter,
			String orderBy) {
		List<TreeNode> childNodes = new ArrayList<>();
		DynamicObjectCollection subOrgCol = getSubOrgByParentId(parentId, orgViewType, otherFilter, orderBy, false);
		if (Utils.isListEmpty(subOrgCol)) {
			return childNodes;
		}
		// Only leaf ids need the partner lookup, because non-leaf nodes already got a children
		// list in genTreeNode.
		List<Long> leafOrgIds = new ArrayList<>(subOrgCol.size());
		for (DynamicObject orgObj : subOrgCol) {
			childNodes.add(genTreeNode(orgObj));
			if(orgObj.getBoolean("isleaf")) {
				leafOrgIds.add(orgObj.getLong("org"));
			}
		}
		if(leafOrgIds.isEmpty()) {
			return childNodes;
		}
		String selectFields = "id,org";
		QFilter orgFilter = new QFilter("org", QCP.in, leafOrgIds);
		QFilter[] filters = new QFilter[] { orgFilter };
		DynamicObjectCollection partnerCol = QueryServiceHelper.query("bos_bizpartneruser", selectFields, filters);
		if(Utils.isListEmpty(partnerCol)) {
			return childNodes;
		}
		// Partner org ids are read as strings so they compare directly with TreeNode ids, which
		// genTreeNode also sets from the org field as strings.
		List<String> hasPartnerList = new ArrayList<>(partnerCol.size());
		for (DynamicObject partnerObj : partnerCol) {
			hasPartnerList.add(partnerObj.getString("org"));
		}
		for(TreeNode orgNode:childNodes) {
			if(hasPartnerList.contains(orgNode.getId())) {
				orgNode.setChildren(new ArrayList<>());
			}
		}
		
		return childNodes;
	}

	@Deprecated
	public static List<TreeNode> queryChildNodes(String parentId, String orgViewType, QFilter otherFilter,
			String orderBy, TreeNode parentNode) {
		// isIncludeCur=true also returns the parent row itself, which is written into parentNode
		// instead of being added to the result list.
		DynamicObjectCollection subOrgCol = getSubOrgByParentId(parentId, orgViewType, otherFilter, orderBy, true);
		if (Utils.isListEmpty(subOrgCol)) {
			return new ArrayList<>(0);
		}

		// Example: three children, two marked non-leaf; only those two are checked below for real
		// children under the same view and extra filter.
		int count = subOrgCol.size();
		List<Long> notLeafOrgList = new ArrayList<>(count);
		List<TreeNode> nodeList = new ArrayList<>(count);
		for (DynamicObject orgObj : subOrgCol) {
			Long orgId = orgObj.getLong("org");
			if (!orgObj.getBoolean("isleaf")) {
				notLeafOrgList.add(orgId);
			}

			// parentNode may be null, in which case the parent's own row is returned as an
			// ordinary node in the list.
			if (parentNode != null && parentId.equals(Long.toString(orgId))) {
				genTreeNode(orgObj, parentNode);
			} else {
				nodeList.add(genTreeNode(orgObj));
			}
		}
		// Collects the ids of the non-leaf children that really have at least one child under the
		// same view and extra filter.
		Set<String> parentNodes = new HashSet<>();
		if (!notLeafOrgList.isEmpty()) {
			String selectFields = "parent";
			QFilter parentFilter = new QFilter("parent", QCP.in, notLeafOrgList);
			QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
			QFilter[] filters = new QFilter[] { parentFilter, viewFilter, otherFilter };
			try (DataSet ds = QueryServiceHelper.queryDataSet(
					"kd.bos.org.utils.OrgTreeUtils.queryChildNodes", "bos_org_structure", selectFields, filters, null)) {
				for (Row row : ds) {
					parentNodes.add(row.getString("parent"));
				}
			}
		}

		List<TreeNode> childNodes = new ArrayList<>(nodeList.size());
		for (TreeNode node : nodeList) {
			String nodeId = node.getId();
			// A node flagged non-leaf with no child passing the filter gets null children, so it
			// is shown as a leaf; leaf rows are never in parentNodes and also end up null.
			if (parentNodes.contains(nodeId)) {
				node.setChildren(new ArrayList<>());
			} else {
				node.setChildren(null);
			}
			childNodes.add(node);
		}
		return childNodes;
	}

	/**
	 * 根据父节点id，查询子组织信息
	 * 
	 * @param parentId
	 *            父节点id
	 * @param orgViewType
	 *            行政组织或者业务组织
	 * @param otherFilter
	 *            附加过滤条件，可为null
	 * @param orderBy
	 *            排序方式
	 * @param isIncludeCur
	 *            是否包含父节点本身
	 * @return 该父节点id下所有子组织的信息
	 */
	public static DynamicObjectCollection getSubOrgByParentId(String parentId, String orgViewType,
			QFilter otherFilter, String orderBy, boolean isIncludeCur) {
		// A blank parentId becomes 0, which selects top-level structure rows; a non-numeric value
		// throws NumberFormatException.
		long parentOrgId = 0;
		if (StringUtils.isNotBlank(parentId)) {
			parentOrgId = Long.parseLong(parentId);
		}
		String selectFields = "id,org.id org,org.name name,parent.id parent,longNumber,isleaf,isfreeze";
		QFilter parentFilter = new QFilter("parent", QCP.equals, parentOrgId);
		// OR-ing with org = parentOrgId returns the parent's own structure row together with its
		// children.
		if (isIncludeCur) {
			QFilter orgFilter = new QFilter("org", QCP.equals, parentOrgId);
			parentFilter = parentFilter.or(orgFilter);
		}
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);

		QFilter[] filters = new QFilter[] { parentFilter, viewFilter, otherFilter };
		// A blank orderBy falls back to level then long number, so siblings come out in tree
		// order.
		if (StringUtils.isBlank(orderBy)) {
			orderBy = "level,longNumber";
		}
		return QueryServiceHelper.query("bos_org_structure", selectFields, filters, orderBy);
	}

	private static TreeNode genTreeNode(DynamicObject orgObj) {
		TreeNode node = new TreeNode();
		genTreeNode(orgObj, node);
		return node;
	}

	/**
	 * 根据组织结构数据填充TreeNode
	 */
	private static void genTreeNode(DynamicObject orgObj, TreeNode node) {
		// The node id is the organization id, not the structure row id, so ids match org ids used
		// elsewhere in the search and click code.
		node.setId(orgObj.getString("org"));
		node.setText(orgObj.getString("name"));
		Map<String, Object> dataMap = new HashMap<>(1);
		// Frozen structures are passed to OrgTreeBuilder.updateNodeLabel as a flag in the data map
		// so the label can reflect the frozen state.
		if(orgObj.getBoolean("isfreeze")) {
			dataMap.put(OrgTreeBuilder.KEY_STRUCTURE_ISFREEZE, true);
		}
		OrgTreeBuilder.updateNodeLabel(node,dataMap, null );
		String parentId = orgObj.getString("parent");
		// A stored parent of "0" means top level; it is mapped to an empty parent id, the value
		// the root nodes built here use.
		if ("0".equals(parentId)) {
			parentId = "";
		}
		node.setParentid(parentId);
		
		node.setLongNumber(orgObj.getString("longnumber"));
		// Leaf nodes get no children list here; non-leaf nodes get an empty one, so the lazy tree
		// offers to expand them.
		if (!orgObj.getBoolean("isleaf")) {
			node.setChildren(new ArrayList<TreeNode>());
		}
	}
/**************************组织树模糊搜索开始*******************************/
	public static void removeSearchTreeNodeCache(IFormView formView, String key) {
		removeSearchTreeNodeCache(formView.getService(IPageCache.class), key);
	}

	public static void removeSearchTreeNodeCache(IPageCache pageCache, String key) {
		pageCache.remove(key);
	}

	/**
	 * Clears all search state: the pending hits, the previous text, the previous view and the
	 * total hit count; called when the view scheme changes.
	 */
	public static void removeAllSearchTreeNodeCache(IPageCache pageCache) {
		pageCache.remove(OrgTreeSearchParam.CACHE_KEY_SEARCH_NODES);
		pageCache.remove(OrgTreeSearchParam.CACHE_KEY_OLD_SEARCH_TEXT);
		pageCache.remove(OrgTreeSearchParam.CACHE_KEY_OLD_VIEW_SCHEMA);
		pageCache.remove(OrgTreeSearchParam.CACHE_KEY_RESULT_TOTAL);
	}

	/**
	 * Clears only the pending hits, keeping the text, view and total; used before a new search
	 * text is queried.
	 */
	public static void removeLoopSearchTreeNodeCache(IPageCache pageCache) {
		pageCache.remove(OrgTreeSearchParam.CACHE_KEY_SEARCH_NODES);
	}

	/**
	 * 按照组织名称或者编码模糊搜索懒加载组织树<br>
	 * 搜索结果缓存在页面缓存中，重复搜索同一关键字时依次定位下一个命中节点
	 * 
	 * @param searchParam
	 *            组织树模糊搜索参数模型
	 */
	public static void searchFromLazyOrgTree(OrgTreeSearchParam searchParam) {
		if (searchParam == null) {
			return;
		}
		String searchText = searchParam.getSearchText();
		if (StringUtils.isBlank(searchText)) {
			return;
		}

		IFormView formView = searchParam.getFormView();
		if (formView == null) {
			throw new KDBizException(BaseMessage.getMessage("M00028",
					ResManager.loadKDString("表单视图", "OrgTreeUtils_2", "bos-org-common")));
		}

		TreeView treeView = searchParam.getTreeView();
		if (treeView == null) {
			formView.showTipNotification(BaseMessage.getMessage("M00028",
					ResManager.loadKDString("组织树形控件", "OrgTreeUtils_3", "bos-org-common")));

			return;
		}

		TreeNode rootNode = searchParam.getRootNode();
		if (rootNode == null) {
			formView.showTipNotification(BaseMessage.getMessage("M00028",
					ResManager.loadKDString("组织根节点", "OrgTreeUtils_4", "bos-org-common")));
			return;
		}
		String orgViewNumber = searchParam.getOrgViewNumber();
		if (StringUtils.isBlank(orgViewNumber)) {
			formView.showTipNotification(BaseMessage.getMessage("M00028",
					ResManager.loadKDString("视图方案", "OrgTreeUtils_5", "bos-org-common")));
			return;
		}

		IPageCache pageCache = searchParam.getPageCache();
		// Marks the coming node click as search-driven so focusTreeNodeAfterListRowClick ignores
		// the list row event it triggers.
		if(searchParam.isClickNode()) {
			pageCache.put(ORG_TREE_TRIGGER_BY_SEARCH, Boolean.TRUE.toString());
		}
		// Id searches with a non-numeric id are handled entirely by searchNodeForStringId and end
		// here.
		if(searchNodeForStringId(searchParam)) {
			return;
		}
		List<TreeNode> treeNodes = null;
		// A different view scheme makes cached hits meaningless, so all search cache is dropped
		// before the new view number is stored.
		if (!orgViewNumber.equals(pageCache.get(OrgTreeSearchParam.CACHE_KEY_OLD_VIEW_SCHEMA))) {
			// 方案不同，清空缓存数据
			removeAllSearchTreeNodeCache(pageCache);
		}

		pageCache.put(OrgTreeSearchParam.CACHE_KEY_OLD_VIEW_SCHEMA, orgViewNumber);
		String oldSearchText = pageCache.get(OrgTreeSearchParam.CACHE_KEY_OLD_SEARCH_TEXT);
		pageCache.put(OrgTreeSearchParam.CACHE_KEY_OLD_SEARCH_TEXT, searchText);
		// Same text as last time: continue with the hits left in the cache, so each repeat focuses
		// the next match. A blank cache leaves treeNodes null, which ends the search.
		if (searchText.equals(oldSearchText)) {
			// 前后搜索关键字相同，从缓存捞取之前搜索的结果
			String searchNodesCache = pageCache.get(OrgTreeSearchParam.CACHE_KEY_SEARCH_NODES);
			if (StringUtils.isNotBlank(searchNodesCache)) {
				treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
			}
		} else {
			// New text: run the query; when nothing matches, finishSearch shows the no-result tip
			// and returns. The total stored afterwards lets the next step tell a first hit from
			// later ones.
			removeLoopSearchTreeNodeCache(pageCache);
			treeNodes = searchTreeNode(searchParam);
			if (finishSearch(searchParam, treeNodes, true)) {
				return;
			}
			pageCache.put(OrgTreeSearchParam.CACHE_KEY_RESULT_TOTAL, Integer.toString(treeNodes.size()));
		}
		
		if (treeNodes != null && !treeNodes.isEmpty()) {
			searchFromLazyOrgTree(searchParam, treeNodes);
		} else {
			// Reached when the cached hits are used up; noResult=false makes finishSearch show the
			// success message and clear the old text, so the next search queries again.
			finishSearch(searchParam, treeNodes, false);
		}
	}

	private static void searchFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
		IPageCache pageCache = searchParam.getPageCache();
		String resultTotal = pageCache.get(OrgTreeSearchParam.CACHE_KEY_RESULT_TOTAL);
		// True only while no hit has been consumed: for example total "5" and 5 remaining. If no
		// hit can be located then, the search counts as having no result.
		boolean firstTimeCheck = StringUtils.isNotBlank(resultTotal)
				&& Integer.parseInt(resultTotal) == treeNodes.size();
		
		TreeView treeView = searchParam.getTreeView();
		treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
		
		// Returns the first hit that can be loaded in the tree; hits whose branch cannot be loaded
		// are removed from treeNodes on the way.
		TreeNode node = searchExistsNodeFromLazyOrgTree(searchParam, treeNodes);
		if (node == null) {
			finishSearch(searchParam, treeNodes, firstTimeCheck);
		} else {
			treeView.expand(searchParam.getRootNode().getId());
			if(searchParam.isClickNode()) {
				treeView.treeNodeClick(node.getParentid(), node.getId());
			}
			checkNodeForSearchFromLazyOrgTree(searchParam, node);
			focusNodeAfterSearch(searchParam, node);

			// For text searches the focused hit is dropped from the head of the list; id searches
			// keep their single hit. The updated list goes back to the cache for the next repeat.
			if (!searchParam.isSearchById() && treeNodes != null && !treeNodes.isEmpty()) {
				// 删除已命中的节点
				treeNodes.remove(0);
			}
		}
		
		pageCache.put(OrgTreeSearchParam.CACHE_KEY_SEARCH_NODES, SerializationUtils.toJsonString(treeNodes));
	}

	/**
	 * Besides focusing the tree control, a ListView also gets its tree model's current node set,
	 * so the list filters by the same organization.
	 */
	private static void focusNodeAfterSearch(OrgTreeSearchParam searchParam, TreeNode node) {
		searchParam.getTreeView().focusNode(node);
		IFormView formView = searchParam.getFormView();
		if (formView instanceof ListView) {
			ITreeListView treeListView = ((ListView) formView).getTreeListView();
			treeListView.getTreeModel().setCurrentNodeId(node.getId());
		}
	}
	
	
	
	//按非数字的字符串Id定位节点，如外部用户类型节点
	private static boolean searchNodeForStringId(OrgTreeSearchParam searchParam) {
		// Handles id searches whose id is not numeric, for nodes such as the external user type
		// entries; returns false to let the normal search run otherwise.
		if(!searchParam.isSearchById()) {
			return false;
		}
		String searchText = searchParam.getSearchText();
		if(StringUtils.isNumeric(searchText)) {
			return false;
		}
		TreeView treeView = searchParam.getTreeView();
		TreeNode rootNode = searchParam.getRootNode();
		TreeNode node = getNode(rootNode,searchText);
		if (node == null) {
			// Such a node may not be loaded yet: the root's externalUserType child is queried
			// first, then the lookup is repeated. If it is still missing, the root is used.
			if(searchText.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
				treeView.queryTreeNodeChildren(rootNode.getId(), NODE_ID_EXTERNAL_USER_TYPE);
				rootNode = searchParam.getRootNode();
				node = getNode(rootNode, searchText);
			}
			if (node == null) {
				node = rootNode;
			}
		}else {
			// A node already in the tree may sit under a collapsed parent; that parent is expanded
			// and marked opened before the node is expanded.
			TreeNode parentNode = getNode(rootNode, node.getParentid());
			if(parentNode != null && !parentNode.getIsOpened()) {
				treeView.expand(parentNode.getId());
				parentNode.setIsOpened(true);
			}
		}
		treeView.expand(node.getId());
		checkNodeForSearchFromLazyOrgTree(searchParam, node);
		if(searchParam.isClickNode()) {
			treeView.treeNodeClick(node.getParentid(), node.getId());
		}
		focusNodeAfterSearch(searchParam, node);
		return true;
	}

	private static void checkNodeForSearchFromLazyOrgTree(OrgTreeSearchParam searchParam, TreeNode node) {
		// The id is recorded in the search parameter's check list, then the previous selection is
		// cleared and the node is checked only if it is not disabled.
		searchParam.getCheckNodeIds().add(node.getId());
		TreeView treeView = searchParam.getTreeView();
		treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
		if (!node.isDisabled()) {
			treeView.checkNode(node);
		}
	}

	/**
	 * 搜索结束方法
	 * 
	 * @param searchParam 组织树模糊搜索参数模型
	 * @param treeNodes   搜索命中组织列表
	 * @param noResult    是否无满足搜索关键字的节点
	 * @return true 表示没有命中节点
	 */
	private static boolean finishSearch(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes, boolean noResult) {
		// A non-empty list means hits remain, so it returns false and nothing is reset.
		if (!CollectionUtils.isEmpty(treeNodes)) {
			return false;
		}
		// The cache is cleared and the old text removed, so the next search with the same text
		// runs a fresh query instead of reusing an empty list.
		searchParam.getPageCache().put(OrgTreeSearchParam.CACHE_KEY_SEARCH_NODES, "");
		searchParam.getPageCache().remove(OrgTreeSearchParam.CACHE_KEY_OLD_SEARCH_TEXT);

		if (!searchParam.isSearchById()) {
			if (noResult) {
				searchParam.getFormView().showTipNotification(BaseMessage.getMessage("M00030"));
			} else {
				searchParam.getFormView().showSuccessNotification(BaseMessage.getMessage("M00029"));
			}
			TreeView treeView = searchParam.getTreeView();
			TreeNode rootNode = searchParam.getRootNode();
			// After a text search ends, the root is clicked and focused again, unless it already
			// has the focus.
			if (!rootNode.getId().equals(treeView.getTreeState().getFocusNodeId())) {
				treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
				treeView.treeNodeClick(rootNode.getParentid(), rootNode.getId());
				focusNodeAfterSearch(searchParam, rootNode);
			}
		}
		return true;
	}

	/**
	 * 从当前树中查询存在的节点，若节点不存在，则逐级查询父节点，直到找到根节点或者当前存在的树节点后，从其子节点往下展开查询。 从第一个命中节点往下展开节点，直到第一个命中节点展开完毕。
	 * 清除已命中搜索关键字的节点以及所有子节点。
	 * 
	 * @param treeNodes 搜索命中组织列表
	 * @return 返回存在的第一个命中节点
	 */
	private static TreeNode searchExistsNodeFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
		if (CollectionUtils.isEmpty(treeNodes)) {
			return null;
		}
		// Fast path: if the hit's parent is in the tree and already lists the hit as a child, only
		// the collapsed ancestors need expanding. Otherwise queryTreeNodeWithParent loads the
		// whole path.
		TreeNode node = treeNodes.get(0);
		String parentId = node.getParentid();
		TreeNode parentNode = getNode(searchParam.getRootNode(), parentId);
		if (isChildNode(parentNode, node)) {
			List<String> loopController = new ArrayList<>();
			List<TreeNode> unExpendNodes = new ArrayList<>();
			// Passing a list collects the collapsed ancestors root-first instead of expanding them
			// at once, so they can be expanded in top-down order below.
			expandParentNode(searchParam, parentId, loopController, unExpendNodes, false);
			for (TreeNode treeNode : unExpendNodes) {
				if (searchParam.isQueryBeforeExpend()) {
					searchParam.getTreeView().queryTreeNodeChildren(treeNode.getParentid(), treeNode.getId());
				}
				expandNode(searchParam.getTreeView(), treeNode);
			}
		} else {
			queryTreeNodeWithParent(searchParam, node);
		}
		// The node is looked up again after loading; a null result means the hit could not be
		// loaded into the tree.
		node = getNode(searchParam.getRootNode(), node.getId());

		if (node == null) {
			// 查询失败，则说明当前父级组织版本不存在或者无权限，删除命中结果中所有的子节点数据
			TreeNode removeNode = treeNodes.remove(0);
			// Hits below the dropped node are removed too, matched by long-number prefix plus
			// separator: "A-B" drops "A-B-C" but keeps "A-BC" if the separator is "-".
			String subNodeLongNumber = removeNode.getLongNumber() + OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();
			List<TreeNode> removeSubNodes = new ArrayList<>(treeNodes.size());
			for (TreeNode subNode : treeNodes) {
				if (subNode.getLongNumber() != null && subNode.getLongNumber().startsWith(subNodeLongNumber)) {
					removeSubNodes.add(subNode);
				}
			}
			treeNodes.removeAll(removeSubNodes);

			// 递归查询
			return searchExistsNodeFromLazyOrgTree(searchParam, treeNodes);
		}
		return node;
	}

	private static boolean isChildNode(TreeNode parentNode, TreeNode node) {
		// False when the parent is not loaded or has no loaded children, which sends the caller to
		// the full path query.
		if (parentNode != null && !CollectionUtils.isEmpty(parentNode.getChildren())) {
			// 目标组织的父级组织没有子组织，说明展开失败了或者找不到，则返回false
			// 假定目标组织的父级组织有子组织，则后续进行子组织列表的对比，查看是否有目标组织
			for (TreeNode child : parentNode.getChildren()) {
				if (node.getId().equals(child.getId())) {
					// 展开该目标组织的父级组织，父级组织下已有该目标组织
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 展开搜索节点的父级节点
	 *
	 * @param searchParam    组织树模糊搜索参数模型
	 * @param nodeId         节点Id
	 * @param loopController 记录已展开的节点，防止循环展开
	 */
	public static void expandParentNode(OrgTreeSearchParam searchParam, String nodeId, List<String> loopController) {
		if (searchParam != null) {
			// Expands each collapsed ancestor right away, optionally loading its children first,
			// as the search parameter's isQueryBeforeExpend flag says.
			expandParentNode(searchParam, nodeId, loopController, null, searchParam.isQueryBeforeExpend());
		}
	}

	private static void expandParentNode(OrgTreeSearchParam searchParam, String nodeId, List<String> loopController,
			List<TreeNode> unExpendNodes, boolean isQueryBeforeExpend) {
		if (searchParam == null || StringUtils.isBlank(nodeId)) {
			return;
		}
		// loopController records visited ids, so a cycle in parent ids stops instead of recursing
		// forever; a null list disables expansion.
		if (loopController == null || loopController.contains(nodeId)) {
			return;
		}
		TreeNode rootNode = searchParam.getRootNode();
		if (rootNode == null) {
			return;
		}

		loopController.add(nodeId);
		TreeNode treeNode = getNode(rootNode, nodeId);
		// Walking up stops at the first ancestor missing from the tree or already expanded, since
		// everything above it is open already.
		if (treeNode == null || treeNode.isExpend()) {
			return;
		}

		if (isQueryBeforeExpend) {
			searchParam.getTreeView().queryTreeNodeChildren(treeNode.getParentid(), treeNode.getId());
		}
		if (unExpendNodes == null) {
			expandNode(searchParam.getTreeView(), treeNode);
		} else {
			// Inserting at index 0 while climbing leaves the list ordered from the topmost
			// collapsed ancestor down to the direct parent.
			unExpendNodes.add(0, treeNode);
		}
		expandParentNode(searchParam, treeNode.getParentid(), loopController, unExpendNodes, isQueryBeforeExpend);

	}

	/**
	 * 展开搜索节点的父级节点，组织树非模糊搜索调用此方法
	 * @param treeView
	 *            组织树
	 * @param treeModel
	 *            组织树模型
	 * @param nodeId
	 *            节点Id
	 * @param loopController
	 *            防止树节点存在递归，导致内存溢出，记录中断以及循环展开的节点
	 */
	public static void expandParentNode(TreeView treeView, ITreeModel treeModel, String nodeId,
			List<String> loopController) {
		// Same upward walk for callers that hold a tree model instead of a search parameter: no
		// child query, and each ancestor is expanded while climbing.
		if (treeView == null || treeModel == null || StringUtils.isBlank(nodeId) || loopController == null
				|| loopController.contains(nodeId)) {
			return;
		}
		TreeNode rootNode = treeModel.getRoot();
		if (rootNode == null) {
			return;
		}

		loopController.add(nodeId);
		TreeNode treeNode = getNode(rootNode, nodeId);
		if (treeNode == null || treeNode.isExpend()) {
			return;
		}

		expandNode(treeView, treeNode);
		expandParentNode(treeView, treeModel, treeNode.getParentid(), loopController);
	}

	private static void expandNode(TreeView treeView, TreeNode treeNode) {
		// The control is expanded and the node is flagged as expanded, so later ancestor walks
		// stop at it.
		treeView.expand(treeNode.getId());
		treeNode.setExpend(true);
	}

	/**
	 * 查询模糊匹配的树形节点
	 * 
	 * @param searchParam 组织树模糊搜索参数模型
	 * @return 模糊匹配的树形节点
	 */
	private static List<TreeNode> searchTreeNode(OrgTreeSearchParam searchParam) {
		List<TreeNode> treeNodes = new ArrayList<>();
		// An id search for the root's own id returns the root node at once, with no query.
		searchRootNodeId(searchParam, treeNodes);
		if (!treeNodes.isEmpty()) {
			return treeNodes;
		}

		String searchText = searchParam.getSearchText();
		String orgViewNumber = searchParam.getOrgViewNumber();

		QFilter viewFilter = new QFilter("structure.view.number", QCP.equals, orgViewNumber);
		QFilter nodeFilter;

		String searchFilterValue = null;
		List<QFilter> orgFilterList = null;
		// Id searches reach here only with ids searchNodeForStringId did not handle, that is ids
		// StringUtils.isNumeric accepts, so Long.valueOf is given a numeric text.
		if (searchParam.isSearchById()) {
			nodeFilter = new QFilter("id", QCP.equals, Long.valueOf(searchText));
		} else {
			orgFilterList = searchParam.getOrgFilterList();
			// Text searches match the keyword anywhere in the name or number, for example
			// "%sales%".
			searchFilterValue = "%" + searchText + "%";
			QFilter nameFilter = new QFilter("name", QCP.like, searchFilterValue);
			QFilter numberFilter = new QFilter("number", QCP.like, searchFilterValue);
			nodeFilter = nameFilter.or(numberFilter);
		}
		QFilter[] filters = new QFilter[] { viewFilter, nodeFilter };

		String orderBy = OrgUtils.getOrgTreeOrderByFields(null);
		// Every order-by field is added to the selected fields as well.
		String selectFields = getSearchTreeNodeFields(orderBy);
		try (DataSet ds = QueryServiceHelper.queryDataSet("OrgTreeUtils.searchTreeNodeDataSet", "bos_org",
				selectFields, filters, orderBy)) {
			for (Row row : ds) {
				String orgId = row.getString("id");
				// Each hit uses its parent in the searched view as parent id, and is marked
				// expanded so ancestor walks stop at it.
				TreeNode treeNode = new TreeNode(row.getString("structure.viewparent"), orgId, row.getString("name"));
				treeNode.setExpend(true);// 查询结果创建的根节点，已完成展开
				String longNumber = row.getString("structure.longnumber");
				treeNode.setLongNumber(longNumber);
				treeNodes.add(treeNode);
			}
		}

		removeMismatchSearchTreeNode(searchFilterValue, treeNodes, orgFilterList, viewFilter);

		return treeNodes;
	}

	/**
	 * 当搜索结果大于{@link #SEARCH_THRESHOLD 阈值}时，过滤不匹配结果
	 * 
	 * @param searchFilterValue 搜索关键字模糊匹配值
	 * @param treeNodes         搜索结果
	 * @param orgFilterList     业务组织过滤参数
	 * @param viewFilter        组织视图过滤
	 */
	private static void removeMismatchSearchTreeNode(String searchFilterValue, List<TreeNode> treeNodes,
			List<QFilter> orgFilterList, QFilter viewFilter) {
		// Filtering runs only when there are more than SEARCH_THRESHOLD (100) hits and org filters
		// are given; smaller result sets are kept as they are.
		if (treeNodes.size() <= SEARCH_THRESHOLD || CollectionUtils.isEmpty(orgFilterList)) {
			return;
		}
		String longNumberSep = OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();
		Map<Integer, Set<String>> levelLongNumberMap = getMatchLevelLongNumberMap(searchFilterValue, orgFilterList,
				viewFilter, longNumberSep);
		// Null means every org filter was null, so no filtering applies; an empty map means the
		// filters matched nothing.
		if (levelLongNumberMap == null) {
			return;
		}
		if (levelLongNumberMap.isEmpty()) {
			// 无组织可见，清空搜索结果
			treeNodes.clear();
			return;
		}
		Iterator<TreeNode> iterator = treeNodes.iterator();
		while (iterator.hasNext()) {
			TreeNode treeNode = iterator.next();
			String longNumber = treeNode.getLongNumber();
			// Hits without a long number cannot be compared and are kept.
			if (longNumber == null) {
				continue;
			}

			if (!isMatchSearchTreeNode(levelLongNumberMap, longNumber, longNumberSep)) {
				iterator.remove();
			}
		}
	}

	private static boolean isMatchSearchTreeNode(Map<Integer, Set<String>> levelLongNumberMap, String longNumber,
			String longNumberSep) {
		// level is the segment count, for example "A-B" has 2 with separator "-"; the separator is
		// used as a regular expression by split.
		int level = longNumber.split(longNumberSep).length;
		String longNumberPre = longNumber + longNumberSep;
		for (Map.Entry<Integer, Set<String>> entry : levelLongNumberMap.entrySet()) {
			int currentLevel = entry.getKey();
			if (currentLevel < level) {
				continue;
			}

			Set<String> matchLongNumbers = entry.getValue();
			// A visible match at the same level must be the same node; at a deeper level, any
			// visible match under this node keeps it, for example "A-B" kept by "A-B-X". Shallower
			// levels are skipped.
			if (currentLevel == level) {
				if (matchLongNumbers.contains(longNumber)) {
					return true;
				}
			} else {
				for (String matchLongNumber : matchLongNumbers) {
					if (matchLongNumber.startsWith(longNumberPre)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 查询满足组织过滤条件且匹配搜索关键字的组织长编码，按级次分类，便于后续搜索结果进行过滤。
	 * 
	 * @param searchFilterValue 搜索关键字模糊匹配值
	 * @param orgFilterList     业务组织过滤参数
	 * @param viewFilter        组织视图过滤
	 * @param longNumberSep     层级分隔符
	 * 
	 * @return 按级次分类的组织长编码，无有效过滤条件时返回null
	 */
	private static Map<Integer, Set<String>> getMatchLevelLongNumberMap(String searchFilterValue,
			List<QFilter> orgFilterList, QFilter viewFilter, String longNumberSep) {
		// 组装过滤条件
		QFilter customFilter = null;
		// All non-null org filters are ANDed; when none remain, null tells the caller to skip
		// filtering.
		for (QFilter filter : orgFilterList) {
			if (filter == null) {
				continue;
			}
			if (customFilter == null) {
				customFilter = filter;
				continue;
			}
			customFilter = customFilter.and(filter);
		}
		if (customFilter == null) {
			return null;
		}
		// Visible orgs must still match the keyword in their structure long number or full name,
		// so only matching branches are kept.
		QFilter longNumberFilter = new QFilter("structure.longnumber", QCP.like, searchFilterValue);
		QFilter fullNameFilter = new QFilter("structure.fullname", QCP.like, searchFilterValue);
		customFilter = customFilter.and(longNumberFilter.or(fullNameFilter));

		// 查询过滤结果，并按级次分类
		Map<Integer, Set<String>> levelLongNumberMap = new HashMap<>(64);
		QFilter[] filters = new QFilter[] { viewFilter, customFilter };
		try (DataSet ds = QueryServiceHelper.queryDataSet("OrgTreeUtils.getMatchLevelLongNumberMap", "bos_org",
				"structure.longnumber", filters, "")) {
			for (Row row : ds) {
				String longNumber = row.getString("structure.longnumber");
				if (longNumber == null) {
					continue;
				}
				// Long numbers are grouped by segment count, so isMatchSearchTreeNode can skip
				// levels above the hit's level.
				int level = longNumber.split(longNumberSep).length;
				levelLongNumberMap.computeIfAbsent(level, v -> new HashSet<>(64)).add(longNumber);
			}
		}
		return levelLongNumberMap;
	}

	private static String getSearchTreeNodeFields(String orderBy) {
		Set<String> fields = new HashSet<>(16);
		fields.add("id");
		fields.add("number");
		fields.add("name");
		fields.add("structure.viewparent");
		fields.add("structure.longnumber");
		// Order-by fields are split on commas and added to the set, which drops duplicates such as
		// a repeated "number".
		String[] orderFields = orderBy.split(",");
		for (String orderField : orderFields) {
			fields.add(orderField);
		}
		StringJoiner fieldsJoiner = new StringJoiner(",");
		fields.stream().forEach(field -> fieldsJoiner.add(field));
		return fieldsJoiner.toString();
	}

	private static void searchRootNodeId(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
		if (!searchParam.isSearchById()) {
			return;
		}
		TreeNode rootNode = searchParam.getRootNode();
		if (rootNode.getId().equals(searchParam.getSearchText())) {
			treeNodes.add(rootNode);
		}
	}

	private static void queryTreeNodeWithParent(OrgTreeSearchParam searchParam, TreeNode node) {
		TreeView treeView = searchParam.getTreeView();
		String orgViewNumber = searchParam.getOrgViewNumber();

		QFilter viewFilter = new QFilter("view.number", QCP.equals, orgViewNumber);
		List<String> longNumList = getParentNumbers(searchParam, node, viewFilter);
		if (longNumList.isEmpty()) {
			return;
		}

		String selectFields = "id,org,parent";
		QFilter numberFilter = new QFilter("org.number", QCP.in, longNumList);
		QFilter[] filters = new QFilter[] { numberFilter, viewFilter };
		try (DataSet ds = QueryServiceHelper.queryDataSet("OrgTreeUtils.queryTreeNodeWithParent", "bos_org_structure",
				selectFields, filters, "longnumber")) {
			// Rows come ordered by long number, so the walk goes from the top ancestor down, each
			// lookup starting at the node found one level above.
			TreeNode parentNode = searchParam.getRootNode();
			for (Row row : ds) {
				String orgId = row.getString("org");
				parentNode = getNode(parentNode, orgId);
				// Children are queried when the ancestor is not in the tree, or has no loaded
				// children, or is the hit's direct parent, so the hit itself gets loaded; then the
				// ancestor is expanded.
				if (parentNode == null || parentNode.getChildren() == null || parentNode.getChildren().isEmpty()
						|| node.getParentid().equals(orgId)) {
					String parentId = row.getString("parent");
					treeView.queryTreeNodeChildren(parentId, orgId);
				}
				treeView.expand(orgId);
			}
		}
	}

	private static List<String> getParentNumbers(OrgTreeSearchParam searchParam, TreeNode node, QFilter viewFilter) {
		List<String> longNumList = new ArrayList<>();

		String longNumber = node.getLongNumber();
		if (StringUtils.isBlank(longNumber)) {
			QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(node.getId()));
			QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
			DynamicObject structObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "longnumber",
					filters);
			if (structObj != null) {
				longNumber = structObj.getString("longnumber");
				node.setLongNumber(longNumber);
			}
		}
		if (StringUtils.isNotBlank(longNumber)) {
			String[] numbers = longNumber.split(OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep());
			// Segments before the last, the node's own number, are ancestors. The first segment is
			// skipped unless the node's parent is the root. Example: "R-A-B-C" with a parent other
			// than the root gives A and B.
			for (int i = searchParam.getRootNode().getId().equals(node.getParentid()) ? 0 : 1; i < numbers.length
					- 1; i++) {// 注意根节点
				longNumList.add(numbers[i]);
			}
		}

		return longNumList;
	}
/**************************组织树模糊搜索结束*******************************/

	public static TreeNode getNode(Object nodeId, ITreeModel treeModel) {
		// A null tree model gives null instead of throwing.
		if (treeModel == null) {
			return null;
		}
		return getNode(treeModel.getRoot(), nodeId);
	}

	public static TreeNode getNode(TreeNode rootNode, Object nodeId) {
		// Lookup goes through rootNode.getTreeNode on the id's string form; a null root or a blank
		// id returns null.
		if (rootNode == null || StringUtils.isBlank(nodeId)) {
			return null;
		}
		return rootNode.getTreeNode(nodeId.toString());
	}
	
	
	/**
	 * 组织树列表行选中事件
	 * 
	 * @param evt
	 *            行点击事件
	 * @param pageCache
	 *            缓存
	 * @return true 需要定位到节点
	 */
	public static boolean focusTreeNodeAfterListRowClick(ListRowClickEvent evt, IPageCache pageCache) {
		// Returns true when a list row click should move the tree focus to the clicked row's
		// organization.
		if (evt == null || pageCache == null) {
			return false;
		}

		if (pageCache.get(ORG_TREE_TRIGGER_BY_SEARCH) != null) {
			pageCache.remove(ORG_TREE_TRIGGER_BY_SEARCH);
			return false;
		}
		ListSelectedRow row = evt.getCurrentListSelectedRow();
		// No current row clears the stored selection, so the next click is compared against
		// nothing.
		if (row == null) {
			removeListRowClickCache(pageCache);
			return false;
		}

		String lasttimeSelectedCountCache = pageCache.get(LASTTIME_SELECTED_COUNT_CACHE);
		int lasttimeSelectedCount = 0;
		if (StringUtils.isNotBlank(lasttimeSelectedCountCache)) {
			lasttimeSelectedCount = Integer.parseInt(lasttimeSelectedCountCache);
		}

		ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
		int currentSelectedCount = 0;
		if (!CollectionUtils.isEmpty(listSelectedRowCollection)) {
			currentSelectedCount = listSelectedRowCollection.size();
		}
		pageCache.put(LASTTIME_SELECTED_COUNT_CACHE, Integer.toString(currentSelectedCount));

		boolean focus = false;
		String pk = row.getPrimaryKeyValue().toString();
		// Single selection: focus only when the key differs from the previous click. Multi-select:
		// focus when the count changed by exactly one, such as 2 then 3 rows.
		if (currentSelectedCount == 1) {
			// 只选中了一条数据
			if (!pk.equals(pageCache.get(LASTTIME_SELECTED_PK_CACHE))) {
				// 前后两次选中不同数据
				focus = true;
			}
		} else if (Math.abs(currentSelectedCount - lasttimeSelectedCount) == 1) {
			// 多选模式下，前后两次只变动了一条数据，则需要定位
			focus = true;
		} else {
			// Otherwise the count is taken again over distinct primary keys, so duplicate rows do
			// not hide a change of one.
			Set<Object> pkSet = new HashSet<>(listSelectedRowCollection.size());
			for (ListSelectedRow selectedRow : listSelectedRowCollection) {
				pkSet.add(selectedRow.getPrimaryKeyValue());
			}
			currentSelectedCount = pkSet.size();
			focus = Math.abs(currentSelectedCount - lasttimeSelectedCount) == 1;
		}
		// The key is stored in every case, so the next click compares against this one.
		pageCache.put(LASTTIME_SELECTED_PK_CACHE, pk);
		return focus;
	}

	public static void removeListRowClickCache(IPageCache pageCache) {
		pageCache.remove(LASTTIME_SELECTED_PK_CACHE);
		pageCache.remove(LASTTIME_SELECTED_COUNT_CACHE);
	}

	public static String getOrgTreeNodeFormat() {
		Object orgTreeNodeFormatParam = BaseAppParameterServiceHelper.getParameterFromCache(PARAM_ORG_TREENODE_FORMAT);
		// Turns the parameter words into placeholder tokens; for example "number name" becomes the
		// number token, a space, then the name token. A missing parameter gives "", which leaves
		// names unformatted.
		return orgTreeNodeFormatParam==null?"":orgTreeNodeFormatParam.toString().trim().replace("number", FORMAT_NODE_NUMBER).replace("name", FORMAT_NODE_NAME);
	}

	public static String formatOrgTreeNodeName(String number, String name) {
		return formatOrgTreeNodeName(number, name, getOrgTreeNodeFormat());
	}

	public static String formatOrgTreeNodeName(String number, String name, String format) {
		if (StringUtils.isBlank(name) || StringUtils.isBlank(format)) {
			return name;
		}
		// The pattern is lowercased with a fixed locale, so upper-case words still match the
		// lowercase tokens; only the inserted number and name keep their case.
		format = format.toLowerCase(Locale.ENGLISH);
		// A pattern that is only the name token, or that lacks it, returns the bare name.
		if (FORMAT_NODE_NAME.equals(format) || format.indexOf(FORMAT_NODE_NAME) == -1) {
			return name;
		}

		name = format.replace(FORMAT_NODE_NAME, name);
		// Example: pattern "number-name" with number "A01" and name "Sales" gives "A01-Sales". The
		// number is inserted only when it is not blank.
		if (StringUtils.isNotBlank(number) && format.indexOf(FORMAT_NODE_NUMBER) != -1) {
			name = name.replace(FORMAT_NODE_NUMBER, number);
		}
		return name;
	}
	
	public static void getAllNodeId(TreeNode node, boolean includeChild, List<String> allNodeIds) {
		// Ids already in the list are skipped, which also prevents endless recursion on repeated
		// nodes; includeChild applies to the first node only, since children always recurse with
		// true.
		if (node == null || allNodeIds == null || allNodeIds.contains(node.getId())) {
			return;
		}
		allNodeIds.add(node.getId());
		if (!includeChild || node.getChildren() == null) {
			return;
		}
		for (TreeNode child : node.getChildren()) {
			getAllNodeId(child, true, allNodeIds);
		}
	}
	
	
	public static void focusInitOrgTreeNode(ListView view, String viewNumber) {
		if (Objects.isNull(view)) {
			return;
		}
		IPageCache pageCache = view.getPageCache();
		String initOrgId = pageCache.get(OrgTreeUtils.PARAM_INIT_ORG_ID);
		if (StringUtils.isBlank(initOrgId)) {
			return;
		}
		// The initial org id is removed before any other check, so the focus is tried at most once
		// per cached value.
		pageCache.remove(OrgTreeUtils.PARAM_INIT_ORG_ID);
		ITreeListView treeListView = view.getTreeListView();
		if (Objects.isNull(treeListView)) {
			return;
		}
		ITreeModel treeModel = treeListView.getTreeModel();
		if (Objects.isNull(treeModel)) {
			return;
		}
		// 定位根节点不执行节点定位
		TreeNode rootNode = treeModel.getRoot();
		if (Objects.isNull(rootNode)) {
			return;
		}
		String rootId = rootNode.getId();
		// The root is already shown, so no search is needed for it.
		if (initOrgId.equals(rootId)) {
			return;
		}
		// The node is found as an id search that also clicks it, which loads and expands its
		// ancestors through searchFromLazyOrgTree.
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(initOrgId, view, viewNumber);
		searchParam.setSearchById(true);
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}
	
	public static void fireClickShowAllOrgCheckBox(ListView view, OrgTreeParam orgTreeParam) {
		if (Objects.isNull(view) || Objects.isNull(orgTreeParam)) {
			return;
		}
		FormShowParameter showParam = view.getFormShowParameter();
		Map<String, Object> customParams = showParam.getCustomParams();
		Object paramInitRootOrgId = customParams.get(OrgTreeUtils.PARAM_INIT_ROOT_ORG_ID);
		// Acts only on views opened with an initial root org parameter; others keep their tree.
		if (paramInitRootOrgId == null) {
			return;
		}

		TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(orgTreeParam);
		if (root == null) {
			return;
		}

		ITreeListView treeListView = view.getTreeListView();
		if (Objects.isNull(treeListView)) {
			return;
		}
		TreeView treeView = treeListView.getTreeView();
		if (Objects.isNull(treeView)) {
			return;
		}
		// The tree is rebuilt from the new root: nodes cleared, the stored parent-id search key
		// dropped, root set in model and control, then selected and clicked.
		treeView.deleteAllNodes();
		ITreeModel treeModel = treeListView.getTreeModel();
		if (Objects.isNull(treeModel)) {
			return;
		}
		IPageCache pageCache = view.getPageCache();
		removeSearchTreeNodeCache(pageCache, OrgTreeSearchParam.CACHE_KEY_PARENTID);
		treeModel.setRoot(root);
		treeView.addNode(root);
		treeModel.setCurrentNodeId(root.getId());
		treeView.treeNodeClick(root.getParentid(), root.getId());
	}

}
