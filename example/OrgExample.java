/*
 * Saves four organizations into a two-level tree through saveOrg, then reads sub-organization ids,
 * runs the bizfreeze operation on one of them and prints the change record it leaves behind, and
 * finally searches a lazily loaded tree view. saveOrg builds each organization's structure rows
 * from its parent's rows, so a parent must be saved before its children, as main does. The freeze
 * step passes its input through an OperateOption variable and reads the record id back from
 * another variable of the same option.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeView;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Platform;

/**
 * 示例：在平台替身上保存几个组织，执行一次组织变更操作（业务封存），再调用几个组织工具并打印结果。
 */
public class OrgExample {

    public static void main(String[] args) {
        // Platform state is reset before the first save, and the user id is set on the request
        // context before any save or operation runs.
        Platform.reset();
        RequestContext.get().setCurrUserId(100L);

        DynamicObject root = saveOrg("1000", "集团", null);
        DynamicObject east = saveOrg("1001", "华东公司", root);
        saveOrg("1002", "华南公司", root);
        saveOrg("1003", "上海分公司", east);
        // The primary key is read after saveOrg has saved the object. It keys the change parameter
        // below and is passed to load.
        long eastId = (Long) east.getPkValue();

        // The view type "01", the two boolean flags and the null are passed as they stand, and the
        // result is only printed.
        List<Long> children = OrgViewUtils.getSubOrgId("01", Collections.singletonList((Long) root.getPkValue()), false, true, null);
        System.out.println("集团在行政组织视图下的全部下级组织: " + children);

        // 业务封存：华东公司的采购职能（02）
        Map<String, Map<String, Long>> changeParam = new HashMap<>();
        // The parameter maps an organization id, as a string, to a function number and then to a
        // long value. Here east's id maps "02" to 0L. It is serialized to JSON because option
        // variables are read back as strings.
        changeParam.put(String.valueOf(eastId), Collections.singletonMap("02", 0L));
        OperateOption option = OperateOption.create();
        option.setVariableValue("orgChangeOperationParam", SerializationUtils.toJsonString(changeParam));
        // The organization is reloaded by id and type, so the operation receives the saved data
        // rather than the in-memory east object.
        DynamicObject[] orgs = BusinessDataServiceHelper.load(new Object[] {eastId},
                east.getDynamicObjectType());
        OperationResult result = OperationServiceHelper.executeOperate("bizfreeze", "bos_org", orgs, option);
        System.out.println("bizfreeze 成功: " + result.isSuccess());
        // The operation is expected to put the id of the change record it writes into
        // orgChangeRecordId. When that variable is absent, the "0" default applies and loadSingle
        // is asked for id 0.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(
                Long.parseLong(option.getVariableValue("orgChangeRecordId", "0")), "bos_org_changerecord");
        System.out.println("变更记录: 类型=" + record.getString("changetype") + " 状态=" + record.getString("executionstatus")
                + " 总数=" + record.getInt("totalcount") + " 成功=" + record.getInt("successcount")
                + " 失败=" + record.getInt("failcount"));
        // Each entry row links an organization and a function object. detailresult is appended
        // only when it is not null.
        for (DynamicObject row : record.getDynamicObjectCollection("entryentity")) {
            System.out.println("  " + row.getDynamicObject("org").getString("name") + " / "
                    + row.getDynamicObject("biz").getString("fname") + ": " + row.getString("detailstatus")
                    + (row.getString("detailresult") == null ? "" : " " + row.getString("detailresult")));
        }

        // 组织树搜索：懒加载组织树，与平台表单插件一样，根节点展开时带出第一级下级组织，
        // 其余节点的下级组织在树控件查询子节点（queryTreeNodeChildren）时加载到根节点下
        FormView view = new FormView();
        TreeView treeView = new TreeView("treeview");
        TreeNode rootNode = OrgTreeUtils.genRootNodeByNodeId(String.valueOf(root.getPkValue()), "01");
        rootNode.setChildren(OrgTreeUtils.queryChildNodes(rootNode.getId(), "01", null, null));
        // The handler looks the requested node up under rootNode and, when it is found, replaces
        // its children with a fresh query for the "01" view. An id that is not in the tree is
        // ignored.
        treeView.setQueryChildrenHandler((parentId, nodeId) -> {
            TreeNode node = rootNode.getTreeNode(nodeId);
            if (node != null) {
                node.setChildren(OrgTreeUtils.queryChildNodes(nodeId, "01", null, null));
            }
        });
        // The root is added to the control only after it holds its first-level children and the
        // handler is set. This control is the one the search receives.
        treeView.addNode(rootNode);
        // The search term, view, tree control, root node and 1L are bundled into one parameter.
        // The printed nodes are whatever the search leaves focused on treeView.
        OrgTreeUtils.searchFromLazyOrgTree(new OrgTreeSearchParam("上海", view, treeView, rootNode, 1L));
        System.out.println("搜索“上海”聚焦的节点: " + treeView.getFocusedNodes());
    }

    /**
     * Creates and saves a bos_org with one structure row for each of views 1 and 2. A row starts
     * as a level-1 leaf whose long number and full name are the organization's own. When the
     * parent has a row in the same view, the new row takes the parent as viewparent, extends the
     * parent's long number with "!" and its full name with "_", and sits one level lower. For
     * example, 1003 under 1001 under 1000 gets 1000!1001!1003 at level 3.
     */
    private static DynamicObject saveOrg(String number, String name, DynamicObject parent) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", name);
        org.set("enable", "1");
        org.set("status", "C");
        for (long viewId : new long[] {1L, 2L}) {
            DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
            row.set("view", viewId);
            row.set("isleaf", true);
            row.set("longnumber", number);
            row.set("fullname", name);
            row.set("level", 1);
            if (parent != null) {
                for (DynamicObject parentRow : parent.getDynamicObjectCollection("structure")) {
                    if (parentRow.getLong("view_id") == viewId) {
                        row.set("viewparent", parent.getPkValue());
                        row.set("longnumber", parentRow.getString("longnumber") + "!" + number);
                        row.set("fullname", parentRow.getString("fullname") + "_" + name);
                        row.set("level", parentRow.getInt("level") + 1);
                        // The parent's matching row stops being a leaf, which is why the parent is
                        // saved again below.
                        parentRow.set("isleaf", false);
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {org});
        if (parent != null) {
            SaveServiceHelper.save(new DynamicObject[] {parent});
        }
        return org;
    }
}
