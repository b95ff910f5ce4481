/** Stand-in of the platform interface kd.bos.list.ITreeListView: the tree part of a tree list (tree control and tree model). */
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {

    TreeView getTreeView();

    ITreeModel getTreeModel();
}
