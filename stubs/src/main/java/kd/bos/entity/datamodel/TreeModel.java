/** Stand-in of the platform's tree model (kd.bos.entity.datamodel.ITreeModel implementation): keeps the root and the current node id, and records each current node set. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeModel implements ITreeModel {

    private TreeNode root;
    private String currentNodeId;
    private final List<String> currentNodeHistory = new ArrayList<>();

    public TreeModel() {
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public String getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(String nodeId) {
        this.currentNodeId = nodeId;
        currentNodeHistory.add(nodeId);
    }
}
