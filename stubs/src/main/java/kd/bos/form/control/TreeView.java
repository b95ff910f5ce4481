/** Stand-in of the platform class kd.bos.form.control.TreeView: a tree control that keeps its nodes and state and records every call. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final List<TreeNode> focused = new ArrayList<>();
    private int deleteAllCount;
    private BiConsumer<String, String> queryChildrenHandler;

    public TreeView(String key) {
        super(key);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addNode(TreeNode node) {
        calls.add("addNode(" + (node == null ? null : node.getId()) + ")");
        nodes.add(node);
    }

    public void deleteAllNodes() {
        calls.add("deleteAllNodes()");
        deleteAllCount++;
        nodes.clear();
        treeState.setFocusNodeId(null);
        treeState.getSelectedNodeIds().clear();
        treeState.getExpandedNodeIds().clear();
    }

    public void expand(String nodeId) {
        calls.add("expand(" + nodeId + ")");
        expanded.add(nodeId);
        treeState.getExpandedNodeIds().add(nodeId);
    }

    /** Clicking a node makes it the focused node. */
    public void treeNodeClick(String parentId, String nodeId) {
        calls.add("treeNodeClick(" + parentId + "," + nodeId + ")");
        treeState.setFocusNodeId(nodeId);
    }

    public void focusNode(TreeNode node) {
        calls.add("focusNode(" + (node == null ? null : node.getId()) + ")");
        focused.add(node);
        treeState.setFocusNodeId(node == null ? null : node.getId());
    }

    public void checkNode(TreeNode node) {
        calls.add("checkNode(" + (node == null ? null : node.getId()) + ")");
        if (node != null && !treeState.getSelectedNodeIds().contains(node.getId())) {
            treeState.getSelectedNodeIds().add(node.getId());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        List<String> ids = nodeIds == null ? new ArrayList<>() : new ArrayList<>(nodeIds);
        calls.add("uncheckNodes(" + ids + ")");
        treeState.getSelectedNodeIds().removeAll(ids);
    }

    /** Asks the page to load the children of a node: runs the handler set by the test, if any (the platform's query listener). */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        calls.add("queryTreeNodeChildren(" + parentId + "," + nodeId + ")");
        if (queryChildrenHandler != null) {
            queryChildrenHandler.accept(parentId, nodeId);
        }
    }

    /** Stub-only: what queryTreeNodeChildren(parentId, nodeId) does (e.g. add children to the tree model's root). */
    public void setQueryChildrenHandler(BiConsumer<String, String> handler) {
        this.queryChildrenHandler = handler;
    }

    /** Stub-only: every call in order, e.g. "expand(12)", "treeNodeClick(1,12)". */
    public List<String> getCalls() {
        return calls;
    }

    /** Stub-only: ids passed to expand, in order. */
    public List<String> getExpandedIds() {
        return expanded;
    }

    /** Stub-only: nodes passed to focusNode, in order. */
    public List<TreeNode> getFocusedNodes() {
        return focused;
    }

    /** Stub-only: how many times deleteAllNodes was called. */
    public int getDeleteAllCount() {
        return deleteAllCount;
    }
}
