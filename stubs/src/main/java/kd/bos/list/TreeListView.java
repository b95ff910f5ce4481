/** Stand-in of the platform's tree list view (kd.bos.list.ITreeListView implementation): holds a TreeView control and a TreeModel. */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.TreeModel;
import kd.bos.form.control.TreeView;

public class TreeListView implements ITreeListView {

    private TreeView treeView;
    private ITreeModel treeModel;

    /** A new tree control (key "treeview") and an empty tree model. */
    public TreeListView() {
        this(new TreeView("treeview"), new TreeModel());
    }

    public TreeListView(TreeView treeView, ITreeModel treeModel) {
        this.treeView = treeView;
        this.treeModel = treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }
}
