/*
 * Carries the inputs of an organization-tree search: the keyword, the form and tree control, where
 * the root node comes from, the org view schema number, and filter lists. Constructors either take
 * the schema number directly or resolve it from a schema id through initParam(long), which falls
 * back to "15" when no schema record is found. The ListView constructor takes page cache, tree
 * view and tree model from the list's tree view. getRootNode prefers the tree model's root, then
 * the explicit rootNode, then a root stored as JSON in the page cache.
 */
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 组织树查询参数。
 */
@SdkPublic
public class OrgTreeSearchParam {
	/** 搜索节点集合 */
	public static final String CACHE_KEY_SEARCH_NODES = "_searchNodes";
	/** 最近一次搜索的名称 */
	public static final String CACHE_KEY_OLD_SEARCH_TEXT = "_oldSearchText";
	/** 组织树对应的组织方案 */
	public static final String CACHE_KEY_OLD_VIEW_SCHEMA = "_oldSearchViewSchema";
	/** 父节点Key */
	public static final String CACHE_KEY_PARENTID = "_parentIdCacheKey";
	/** 搜索结果标识 */
	public static final String CACHE_KEY_RESULT_TOTAL = "_resultTotalCacheKey";

	/**
	 * 根据ID搜索
	 */
	private boolean searchById;

	/**
	 * 搜索关键字
	 */
	private String searchText;

	/**
	 * 表单
	 */
	private IFormView formView;

	/**
	 * 树控件
	 */
	private TreeView treeView;

	/**
	 * 跟节点key的pagecache值
	 */
	private String rootNodeCacheKey;

	/**
	 * 树视图所用的树数据
	 */
	private ITreeModel treeModel;

	/**
	 * 根节点，有些树可能只存在于列表中，没有保存在pagecache中
	 */
	private TreeNode rootNode;

	/**
	 * 组织树的组织方案Number
	 */
	private String orgViewNumber;

	/**
	 * 组织
	 */
	private List<Long> orgRangeList;

	/**
	 * 组织树搜索基础过滤
	 */
	private List<QFilter> orgFilterList = new ArrayList<QFilter>();

	/**
	 * 组织机构树搜索基础过滤
	 */
	@Deprecated
	private List<QFilter> orgStructureFilterList = new ArrayList<QFilter>();

	/**
	 * 点击树节点进行查询
	 */
	private boolean clickNode;

	/**
	 * pageCache
	 */
	private IPageCache pageCache;
	
	/**
	 * 展开之前查询
	 */
	private boolean queryBeforeExpend;
	
	/**
	 * Created once with no setter, so the list returned by getCheckNodeIds is this same instance
	 * and changes made through it stay on this object.
	 */
	private final List<String> checkNodeIds = new ArrayList<>();
	
	/**
	 * 
	 * @param searchText 待搜索关键字
	 * @param listView 列表视图
	 * @param orgViewNumber 组织方案Number
	 */
	public OrgTreeSearchParam(String searchText, ListView listView, String orgViewNumber) {
		// The list view doubles as the form view; initParam(ListView) then derives page cache,
		// tree view and tree model from it, while rootNodeCacheKey and rootNode stay null.
		this.searchText = searchText;
		this.formView = listView;
		this.orgViewNumber = orgViewNumber;
		initParam(listView);
	}

	/**
	 * 
	 * @param searchText 待搜索关键字
	 * @param formView 表单
	 * @param treeView 树控件
	 * @param rootNodeCacheKey 根节点缓存Key
	 * @param orgViewNumber 组织方案Number
	 */
	public OrgTreeSearchParam(String searchText, IFormView formView, TreeView treeView, String rootNodeCacheKey,
			String orgViewNumber) {
		this.searchText = searchText;
		this.formView = formView;
		this.treeView = treeView;
		this.rootNodeCacheKey = rootNodeCacheKey;
		// A null formView leaves pageCache null, so with a non-blank rootNodeCacheKey and no tree
		// model, setPageCache must be called before getRootNode.
		if (formView != null) {
			this.pageCache = formView.getPageCache();
		}
		this.orgViewNumber = orgViewNumber;
	}

	/**
	 * 
	 * @param searchText 待搜索关键字
	 * @param formView 表单
	 * @param treeView 树控件
	 * @param rootNodeCacheKey 根节点缓存Key
	 * @param orgViewSchemaId 组织方案ID
	 */
	public OrgTreeSearchParam(String searchText, IFormView formView, TreeView treeView, String rootNodeCacheKey,
			long orgViewSchemaId) {
		this.searchText = searchText;
		this.formView = formView;
		this.treeView = treeView;
		this.rootNodeCacheKey = rootNodeCacheKey;
		if (formView != null) {
			this.pageCache = formView.getPageCache();
		}
		// The schema number is looked up from the id rather than passed in; see initParam(long)
		// for the fallback.
		initParam(orgViewSchemaId);
	}

	/**
	 * 
	 * @param searchText 待搜索关键字
	 * @param formView 表单
	 * @param treeView 树控件
	 * @param rootNode 根节点
	 * @param orgViewSchemaId 组织方案ID
	 */
	public OrgTreeSearchParam(String searchText, IFormView formView, TreeView treeView, TreeNode rootNode,
			long orgViewSchemaId) {
		this.searchText = searchText;
		this.formView = formView;
		this.treeView = treeView;
		// Explicit root, returned by getRootNode only when no tree model is set and
		// rootNodeCacheKey is blank, which holds here since it stays null.
		this.rootNode = rootNode;
		if (formView != null) {
			this.pageCache = formView.getPageCache();
		}
		initParam(orgViewSchemaId);
	}

	/**
	 * Copies page cache, tree control and tree model from the list's tree view, keeping a treeView
	 * already set; a null list view, or one without a tree view, leaves these fields unset.
	 */
	private void initParam(ListView listView) {
		if (listView != null) {
			pageCache = listView.getPageCache();
			ITreeListView treeListView = listView.getTreeListView();
			if (treeListView != null) {
				if (treeView == null) {
					treeView = treeListView.getTreeView();
				}
				treeModel = treeListView.getTreeModel();
			}
		}
	}

	/**
	 * Reads the number field of the cached bos_org_viewschema record; an id of zero or less skips
	 * the lookup. Example: id 0, or an id with no record, both give orgViewNumber "15".
	 */
	private void initParam(long orgViewSchemaId) {
		DynamicObject viewObj = null;
		if (orgViewSchemaId > 0) {
			viewObj = BusinessDataServiceHelper.loadSingleFromCache(orgViewSchemaId,
					"bos_org_viewschema", "number");
		}
		if (viewObj == null) {
			orgViewNumber = "15";
		} else {
			this.orgViewNumber = viewObj.getString("number");
		}
	}

	public boolean isSearchById() {
		return searchById;
	}

	public void setSearchById(boolean searchById) {
		this.searchById = searchById;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public TreeView getTreeView() {
		return treeView;
	}

	public void setTreeView(TreeView treeView) {
		this.treeView = treeView;
	}

	public String getRootNodeCacheKey() {
		return rootNodeCacheKey;
	}

	public void setRootNodeCacheKey(String rootNodeCacheKey) {
		this.rootNodeCacheKey = rootNodeCacheKey;
	}

	/**
	 * Order: tree model root, then rootNode when rootNodeCacheKey is blank, then a TreeNode built
	 * from the JSON cached under that key. A key with a blank cached value returns null even if
	 * rootNode is set, and each call builds a new TreeNode, so edits to it do not reach the cache.
	 */
	public TreeNode getRootNode() {
		if (treeModel != null) {
			return treeModel.getRoot();
		}
		if (StringUtils.isBlank(rootNodeCacheKey)) {
			return this.rootNode;
		}
		String rootNodeCache = this.getPageCache().get(this.rootNodeCacheKey);
		if (StringUtils.isNotBlank(rootNodeCache)) {
			return SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
		}
		return null;
	}

	public String getOrgViewNumber() {
		return orgViewNumber;
	}

	public void setOrgViewNumber(String orgViewNumber) {
		this.orgViewNumber = orgViewNumber;
	}

	public List<Long> getOrgRangeList() {
		return orgRangeList;
	}

	public void setOrgRangeList(List<Long> orgRangeList) {
		this.orgRangeList = orgRangeList;
	}

	public List<QFilter> getOrgFilterList() {
		return orgFilterList;
	}

	public void setOrgFilterList(List<QFilter> orgFilterList) {
		this.orgFilterList = orgFilterList;
	}

	@Deprecated
	public List<QFilter> getOrgStructureFilterList() {
		return orgStructureFilterList;
	}

	@Deprecated
	public void setOrgStructureFilterList(List<QFilter> orgStructureFilterList) {
		this.orgStructureFilterList = orgStructureFilterList;
	}

	public boolean isClickNode() {
		return clickNode;
	}

	public void setClickNode(boolean clickNode) {
		this.clickNode = clickNode;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public void setPageCache(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	public boolean isQueryBeforeExpend() {
		return queryBeforeExpend;
	}

	public void setQueryBeforeExpend(boolean queryBeforeExpend) {
		this.queryBeforeExpend = queryBeforeExpend;
	}

	public List<String> getCheckNodeIds() {
		return checkNodeIds;
	}

}
