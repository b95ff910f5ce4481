/** Stand-in of the platform interface kd.bos.entity.datamodel.ITreeModel: a tree list's model (root node, current node). */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    TreeNode getRoot();

    void setRoot(TreeNode root);

    String getCurrentNodeId();

    void setCurrentNodeId(String nodeId);
}
