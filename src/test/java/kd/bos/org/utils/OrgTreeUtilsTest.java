/*
 * Exercises OrgTreeUtils on the fixture from OrgTestData.tree(), where R has children A and B and
 * A has child A1 in view 01. It covers root and name lookup, lazy child loading, repeated keyword
 * search that steps through hits using page cache keys, search on plain forms, notices for missing
 * parameters, focusing an initial org, the extra filtering applied above a hundred hits, expanding
 * ancestors and collecting ids, clearing the search cache, focusing after a list row click, and
 * the node name format parameter. lazyRoot wires a TreeView so that children load only when a node
 * is queried, and most tests search through it.
 */
package kd.bos.org.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.TreeListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.org.OrgTestData;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 组织树：根节点与名称、懒加载下级、树搜索、列表行点击与节点名称格式 */
class OrgTreeUtilsTest {

    /**
     * Org rows keyed by number; setUp rebuilds them after each reset, so ids differ between tests
     * and must always be read through id().
     */
    private Map<String, DynamicObject> orgs;

    @BeforeEach
    void setUp() {
        OrgTestData.reset();
        orgs = OrgTestData.tree();
    }

    /**
     * Returns the id as a String because TreeNode ids and page cache values are strings.
     */
    private String id(String number) {
        return String.valueOf(OrgTestData.id(orgs, number));
    }

    /** 与平台组织树列表插件一样：根节点展开并带出第一级下级，其余节点在查询子节点时加载 */
    private static TreeNode lazyRoot(String rootId, TreeView treeView, TreeModel model) {
        // Only the root's first level is loaded at once; deeper levels load when the tree view
        // asks the handler for a node's children.
        TreeNode root = OrgTreeUtils.genRootNodeByNodeId(rootId, "01");
        root.setChildren(OrgTreeUtils.queryChildNodes(rootId, "01", null, null));
        model.setRoot(root);
        treeView.setQueryChildrenHandler((parentId, nodeId) -> {
            TreeNode node = model.getRoot().getTreeNode(nodeId);
            // Ids not found in the model are skipped, so a query for an unknown node changes
            // nothing.
            if (node != null) {
                node.setChildren(OrgTreeUtils.queryChildNodes(nodeId, "01", null, null));
            }
        });
        return root;
    }

    /**
     * Gives a list view whose tree has R as its root and only R's direct children loaded.
     */
    private ListView lazyListView() {
        TreeListView treeListView = new TreeListView();
        lazyRoot(id("R"), treeListView.getTreeView(), (TreeModel) treeListView.getTreeModel());
        return new ListView(treeListView);
    }

    private static TreeView tree(ListView view) {
        return view.getTreeListView().getTreeView();
    }

    private static String focus(TreeView treeView) {
        return treeView.getTreeState().getFocusNodeId();
    }

    /**
     * setClickNode makes each hit also become the current tree node; repeated calls with the same
     * text reuse the page cache and move on to the next hit.
     */
    private static OrgTreeSearchParam search(ListView view, String text) {
        OrgTreeSearchParam param = new OrgTreeSearchParam(text, view, "01");
        param.setClickNode(true);
        OrgTreeUtils.searchFromLazyOrgTree(param);
        return param;
    }

    @Test
    void rootsAndNames() {
        assertEquals("华东", OrgTreeUtils.getOrgNameByNodeId(Long.parseLong(id("A"))));
        // An id with no org falls back to the text "全部" instead of failing.
        assertEquals("全部", OrgTreeUtils.getOrgNameByNodeId(999L));

        TreeNode root = OrgTreeUtils.genRootNodeByNodeId(id("R"), "01");
        assertEquals(Arrays.asList(id("R"), "总部", "R", true),
                Arrays.asList(root.getId(), root.getText(), root.getLongNumber(), root.getIsOpened()));
        // B under view "15" gives a node that keeps the given id but shows "全部" as its text.
        TreeNode virtual = OrgTreeUtils.genRootNodeByNodeId(id("B"), "15");
        assertEquals(Arrays.asList(id("B"), "全部"), Arrays.asList(virtual.getId(), virtual.getText()));

        // A blank id returns the top root of view 01, with an empty parent id; A1 instead gives
        // the placeholder id "-1".
        TreeNode top = OrgTreeUtils.queryRootNode("", "01");
        assertEquals(Arrays.asList(id("R"), ""), Arrays.asList(top.getId(), top.getParentid()));
        TreeNode none = OrgTreeUtils.queryRootNode(id("A1"), "01");
        assertEquals(Arrays.asList("-1", "全部"), Arrays.asList(none.getId(), none.getText()));
    }

    @Test
    void showAllOrgCheckBoxRebuildsTheTreeFromTheCustomRoot() {
        ListView view = new ListView(new TreeListView());
        TreeView treeView = tree(view);
        treeView.addNode(new TreeNode("", id("R"), "总部"));
        // Seeded so the test can check that the rebuild clears it.
        view.getPageCache().put("_parentIdCacheKey", id("R"));
        OrgTreeParam param = new OrgTreeParam(OrgTestData.id(orgs, "A"), "01");

        // With no PARAM_INIT_ROOT_ORG_ID custom parameter the call returns without touching the
        // tree, so no deleteAllNodes is recorded.
        OrgTreeUtils.fireClickShowAllOrgCheckBox(view, param);
        assertEquals(0, treeView.getDeleteAllCount(), "无initRootOrgId参数时不处理");

        view.getFormShowParameter().setCustomParam(OrgTreeUtils.PARAM_INIT_ROOT_ORG_ID, id("A"));
        // With the parameter set, the tree is cleared, A is added as the only root, and A is
        // clicked with an empty parent id.
        OrgTreeUtils.fireClickShowAllOrgCheckBox(view, param);
        assertEquals(Arrays.asList("addNode(" + id("R") + ")", "deleteAllNodes()", "addNode(" + id("A") + ")",
                "treeNodeClick(," + id("A") + ")"), treeView.getCalls());
        assertEquals("华东", view.getTreeListView().getTreeModel().getRoot().getText());
        assertEquals(id("A"), view.getTreeListView().getTreeModel().getCurrentNodeId());
        assertNull(view.getPageCache().get("_parentIdCacheKey"));
    }

    @Test
    void lazyChildren() {
        List<String> subOrgs = new ArrayList<>();
        // The final true puts the parent's own row first, and R's parent shows as 0; A and B
        // follow with parent R.
        for (DynamicObject row : OrgTreeUtils.getSubOrgByParentId(id("R"), "01", null, null, true)) {
            subOrgs.add(row.getString("org") + ":" + row.getString("parent"));
        }
        assertEquals(Arrays.asList(id("R") + ":0", id("A") + ":" + id("R"), id("B") + ":" + id("R")), subOrgs);

        DynamicObject b = orgs.get("B");
        // Freezes B only in the admin view row; the node text then gets the "（封存）" suffix.
        OrgTestData.row(b, OrgTestData.VIEW_ADMIN).set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {b});
        List<TreeNode> children = OrgTreeUtils.queryChildNodes(id("R"), "01", null, null);
        assertEquals(Arrays.asList(id("A"), id("B")), Arrays.asList(children.get(0).getId(), children.get(1).getId()));
        assertEquals(Arrays.asList("华东", "华南（封存）"), Arrays.asList(children.get(0).getText(), children.get(1).getText()));
        // An empty child list marks a node that can still be expanded, while null marks a leaf, so
        // B (no children) gets null.
        assertTrue(children.get(0).getChildren().isEmpty(), "非叶子组织可展开");
        assertNull(children.get(1).getChildren());

        TreeNode parent = new TreeNode();
        // This overload also fills the passed node with R's id and name, and returns the same two
        // children.
        children = OrgTreeUtils.queryChildNodes(id("R"), "01", null, null, parent);
        assertEquals(Arrays.asList(id("R"), "总部", 2), Arrays.asList(parent.getId(), parent.getText(), children.size()));
        assertTrue(children.get(0).getChildren().isEmpty());
        assertNull(children.get(1).getChildren());

        DynamicObject partner = BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser");
        partner.set("org", b.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {partner});
        // A business partner user linked to B makes B expandable in the user variant, although B
        // has no child orgs.
        assertTrue(OrgTreeUtils.queryChildNodesForUser(id("R"), "01", null, null).get(1).getChildren().isEmpty(),
                "有商务伙伴用户的叶子组织可展开");
    }

    @Test
    void keywordSearchFromListViewMovesThroughTheHits() {
        // Adds B2 under B, so "华" hits A, B and B2 (three results) while "总部" does not match.
        String b2 = String.valueOf(OrgTestData.saveOrg("B2", "华南二", orgs.get("B"), OrgTestData.VIEW_ADMIN).getPkValue());
        ListView view = lazyListView();
        TreeView treeView = tree(view);
        IPageCache cache = view.getPageCache();

        OrgTreeSearchParam param = search(view, "华");
        assertEquals(id("A"), focus(treeView));
        assertEquals(Collections.singletonList(id("A")), param.getCheckNodeIds());
        assertEquals(id("A"), view.getTreeListView().getTreeModel().getCurrentNodeId());
        // Search state lives in the page cache: hit count, a trigger flag that later row clicks
        // read, and the last text used to detect a repeated search.
        assertEquals(Arrays.asList("3", "true", "华"), Arrays.asList(cache.get("_resultTotalCacheKey"),
                cache.get(OrgTreeUtils.ORG_TREE_TRIGGER_BY_SEARCH), cache.get("_oldSearchText")));
        assertEquals(2, SerializationUtils.fromJsonStringToList(cache.get("_searchNodes"), TreeNode.class).size());

        // The same text again moves focus to the next hit instead of starting over.
        search(view, "华");
        assertEquals(id("B"), focus(treeView));
        search(view, "华");
        // B's children were not loaded yet, so the tree first queries B's children under R, then
        // focuses and selects B2.
        assertEquals(b2, focus(treeView), "下级未加载的命中组织：先查询上级的子节点再定位");
        assertTrue(treeView.getCalls().contains("queryTreeNodeChildren(" + id("R") + "," + id("B") + ")"));
        assertEquals(Collections.singletonList(b2), treeView.getTreeState().getSelectedNodeId());

        // The fourth search runs past the last hit: focus returns to R, a success notice is shown
        // and _oldSearchText is removed, so the next search starts fresh.
        search(view, "华");
        assertEquals(id("R"), focus(treeView));
        assertEquals(Collections.singletonList("已完成搜索。"), ((FormView) view).getNotifications("success"));
        assertNull(cache.get("_oldSearchText"));

        search(view, "无此组织");
        assertEquals(Collections.singletonList("搜索不到符合条件的数据。"), ((FormView) view).getNotifications("tip"));
    }

    @Test
    void searchOnAFormTreeWithCachedRootOrGivenRoot() {
        FormView form = new FormView();
        TreeView treeView = new TreeView("treeview");
        TreeModel model = new TreeModel();
        // The form variant finds its root by page cache key, so the lazily built root is
        // serialized there and the handler below re-reads and rewrites it after each load.
        lazyRoot(id("R"), treeView, model);
        form.getPageCache().put("orgRoot", SerializationUtils.toJsonString(model.getRoot()));
        treeView.setQueryChildrenHandler((parentId, nodeId) -> {
            TreeNode root = SerializationUtils.fromJsonString(form.getPageCache().get("orgRoot"), TreeNode.class);
            root.getTreeNode(nodeId).setChildren(OrgTreeUtils.queryChildNodes(nodeId, "01", null, null));
            form.getPageCache().put("orgRoot", SerializationUtils.toJsonString(root));
        });
        OrgTreeUtils.searchFromLazyOrgTree(new OrgTreeSearchParam("上海", form, treeView, "orgRoot", "01"));
        assertEquals(id("A1"), focus(treeView));

        TreeView other = new TreeView("treeview");
        TreeNode root = lazyRoot(id("R"), other, new TreeModel());
        FormView second = new FormView();
        // This constructor takes the root node directly and a view id instead of a cache key.
        OrgTreeUtils.searchFromLazyOrgTree(new OrgTreeSearchParam("上海", second, other, root, OrgTestData.VIEW_ADMIN));
        assertEquals(id("A1"), focus(other));

        // 未知的视图方案按业务单元视图（15）搜索：华南不在其中
        TreeView unit = new TreeView("treeview");
        // 999 is not a known view id, so the search falls back to view 15 as the comment above
        // states.
        OrgTreeUtils.searchFromLazyOrgTree(new OrgTreeSearchParam("华南", second, unit, lazyRoot(id("R"), unit,
                new TreeModel()), 999L));
        assertEquals(Collections.singletonList("搜索不到符合条件的数据。"), second.getNotifications("tip"));
    }

    @Test
    void searchParamsMissing() {
        FormView form = new FormView();
        TreeView treeView = new TreeView("treeview");
        // A null view throws, while a null tree view or a cache key with no cached root (none was
        // put in this form) posts a tip and returns.
        assertThrows(KDBizException.class, () -> OrgTreeUtils
                .searchFromLazyOrgTree(new OrgTreeSearchParam("华", null, treeView, "orgRoot", "01")));
        OrgTreeUtils.searchFromLazyOrgTree(new OrgTreeSearchParam("华", form, null, "orgRoot", "01"));
        OrgTreeUtils.searchFromLazyOrgTree(new OrgTreeSearchParam("华", form, treeView, "orgRoot", "01"));
        assertEquals(Arrays.asList("“组织树形控件”参数不能为空，请修改参数。", "“组织根节点”参数不能为空，请修改参数。"),
                form.getNotifications("tip"));
        ListView list = lazyListView();
        OrgTreeUtils.searchFromLazyOrgTree(new OrgTreeSearchParam("华", list, null));
        assertEquals(Collections.singletonList("“视图方案”参数不能为空，请修改参数。"), list.getNotifications("tip"));
        // Neither failed search reached the tree view.
        assertTrue(treeView.getCalls().isEmpty());
    }

    @Test
    void searchByIdAndInitialOrg() {
        ListView view = lazyListView();
        TreeView treeView = tree(view);
        // The initial org id is read from the page cache and removed after use, so the focus
        // happens once; A1 is clicked with its parent A.
        view.getPageCache().put(OrgTreeUtils.PARAM_INIT_ORG_ID, id("A1"));
        OrgTreeUtils.focusInitOrgTreeNode(view, "01");
        assertEquals(id("A1"), focus(treeView));
        assertTrue(treeView.getCalls().contains("treeNodeClick(" + id("A") + "," + id("A1") + ")"));
        assertEquals(id("A1"), view.getTreeListView().getTreeModel().getCurrentNodeId());
        assertNull(view.getPageCache().get(OrgTreeUtils.PARAM_INIT_ORG_ID));

        view.getPageCache().put(OrgTreeUtils.PARAM_INIT_ORG_ID, id("R"));
        int calls = treeView.getCalls().size();
        OrgTreeUtils.focusInitOrgTreeNode(view, "01");
        // The call count is unchanged, proving the root case returns before any tree call.
        assertEquals(calls, treeView.getCalls().size(), "初始组织为根节点时不定位");

        // Search by id: R's id, an external user type text and an unknown id; focus ends on R.
        for (String text : new String[] {id("R"), "externalUserType_1", "999"}) {
            OrgTreeSearchParam param = new OrgTreeSearchParam(text, view, "01");
            param.setSearchById(true);
            OrgTreeUtils.searchFromLazyOrgTree(param);
        }
        assertEquals(id("R"), focus(treeView));
        // The "externalUserType_1" text leads to a children query for node "externalUserType"
        // under R.
        assertTrue(treeView.getCalls().contains("queryTreeNodeChildren(" + id("R") + ",externalUserType)"));
        assertTrue(view.getNotifications().isEmpty(), "按Id搜索不提示");
    }

    @Test
    void moreThanHundredHitsAreFilteredByTheOrgFilters() {
        DynamicObject a = orgs.get("A");
        // 101 stores named "门店", only S50 under A and the rest under B, to push the hit count past
        // one hundred.
        for (int i = 0; i < 101; i++) {
            OrgTestData.saveOrg("S" + i, "门店" + i, i == 50 ? a : orgs.get("B"), OrgTestData.VIEW_ADMIN);
        }
        ListView view = lazyListView();
        OrgTreeSearchParam param = new OrgTreeSearchParam("门店", view, "01");
        // With more than one hundred hits the org filters are applied, and viewparent = A leaves
        // only S50, giving a total of "1".
        param.getOrgFilterList().add(new QFilter("structure.viewparent", "=", a.getPkValue()));
        OrgTreeUtils.searchFromLazyOrgTree(param);
        assertEquals("1", view.getPageCache().get("_resultTotalCacheKey"));
        assertEquals("门店50", OrgTreeUtils.getNode(focus(tree(view)), view.getTreeListView().getTreeModel()).getText());
    }

    @Test
    void expandNodesAndCollectIds() {
        TreeView treeView = new TreeView("treeview");
        TreeModel model = new TreeModel();
        TreeNode root = lazyRoot(id("R"), treeView, model);
        // Loads A's children so that A1 exists in the model before expanding.
        treeView.queryTreeNodeChildren(id("R"), id("A"));
        OrgTreeUtils.expandParentNode(treeView, model, id("A1"), new ArrayList<>());
        // Expands upward from the node: A1, then A, then R, and marks the model nodes as expanded.
        assertEquals(Arrays.asList(id("A1"), id("A"), id("R")), treeView.getExpandedIds());
        assertTrue(root.getTreeNode(id("A")).isExpend());

        TreeView other = new TreeView("treeview");
        ListView view = new ListView(new TreeListView(other, model));
        root.getTreeNode(id("A1")).setExpend(false);
        OrgTreeSearchParam param = new OrgTreeSearchParam("", view, "01");
        param.setQueryBeforeExpend(true);
        // With queryBeforeExpend the parent's children are queried before expanding A1; A and R
        // are already marked expanded, so no expand call is made for them.
        OrgTreeUtils.expandParentNode(param, id("A1"), new ArrayList<>());
        assertEquals(Arrays.asList("queryTreeNodeChildren(" + id("A") + "," + id("A1") + ")", "expand(" + id("A1") + ")"),
                other.getCalls(), "已展开的上级不再展开");

        List<String> ids = new ArrayList<>();
        // Recursive mode lists ids depth-first (R, A, A1, B); non-recursive mode lists only the
        // given node.
        OrgTreeUtils.getAllNodeId(root, true, ids);
        assertEquals(Arrays.asList(id("R"), id("A"), id("A1"), id("B")), ids);
        ids.clear();
        OrgTreeUtils.getAllNodeId(root, false, ids);
        assertEquals(Collections.singletonList(id("R")), ids);
        assertNull(OrgTreeUtils.getNode(root, "999"));

        PageCache cache = (PageCache) view.getPageCache();
        for (String key : Arrays.asList("_searchNodes", "_oldSearchText", "_oldSearchViewSchema", "_resultTotalCacheKey")) {
            cache.put(key, "x");
        }
        cache.put("rootKey", "x");
        // The loop variant removes at least _searchNodes; removeAll clears all four search keys
        // but keeps other entries, and removeSearchTreeNodeCache with the root key removes that
        // one too.
        OrgTreeUtils.removeLoopSearchTreeNodeCache(cache);
        assertNull(cache.get("_searchNodes"));
        OrgTreeUtils.removeAllSearchTreeNodeCache(cache);
        assertEquals(Collections.singleton("rootKey"), cache.getAll().keySet());
        OrgTreeUtils.removeSearchTreeNodeCache(view, "rootKey");
        assertTrue(cache.getAll().isEmpty());
    }

    /**
     * Builds a row click event with an optional current row and the selected primary keys.
     */
    private static boolean click(IPageCache cache, Object current, Object... selected) {
        return OrgTreeUtils.focusTreeNodeAfterListRowClick(new ListRowClickEvent(
                current == null ? null : new ListSelectedRow(current), ListSelectedRowCollection.ofPks(selected)), cache);
    }

    @Test
    void listRowClickAndNodeNames() {
        PageCache cache = new PageCache();
        // The first click on a row returns true; clicking it again returns false, adding one
        // selected row returns true, and adding two at once returns false.
        assertTrue(click(cache, 1L, 1L));
        assertFalse(click(cache, 1L, 1L), "同一行再次点击");
        assertTrue(click(cache, 1L, 2L, 1L), "多选增加一行");
        assertFalse(click(cache, 1L, 2L, 1L, 3L, 4L), "多选增加两行");
        cache.put(OrgTreeUtils.ORG_TREE_TRIGGER_BY_SEARCH, "true");
        // A click caused by a search returns false and uses up the trigger flag.
        assertFalse(click(cache, 5L, 5L), "搜索触发的点击");
        assertNull(cache.get(OrgTreeUtils.ORG_TREE_TRIGGER_BY_SEARCH));
        assertFalse(click(cache, null));
        assertTrue(cache.getAll().isEmpty(), "无当前行时清除点击缓存");

        // By default only the name is shown; a parameter " number-name " is trimmed and stored
        // with !_! around each token, giving "001-总部".
        assertEquals("总部", OrgTreeUtils.formatOrgTreeNodeName("001", "总部"));
        BaseAppParameterServiceHelper.setParameter("orgtreenodeformat", " number-name ");
        assertEquals("!_!number!_!-!_!name!_!", OrgTreeUtils.getOrgTreeNodeFormat());
        assertEquals("001-总部", OrgTreeUtils.formatOrgTreeNodeName("001", "总部"));
        BaseAppParameterServiceHelper.setParameter("orgtreenodeformat", "number");
        assertEquals("总部", OrgTreeUtils.formatOrgTreeNodeName("001", "总部"), "格式中没有名称时只显示名称");
    }
}
