/** Stand-in of the platform's tree control state (returned by TreeView.getTreeState()): focused node, checked (selected) nodes, expanded nodes. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TreeState {

    private String focusNodeId;
    private final List<String> selectedNodeIds = new ArrayList<>();
    private final Set<String> expandedNodeIds = new LinkedHashSet<>();

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }

    /** A copy of the checked node ids (callers may pass it back to uncheckNodes). */
    public List<String> getSelectedNodeId() {
        return new ArrayList<>(selectedNodeIds);
    }

    /** Stub-only: the live list of checked node ids. */
    public List<String> getSelectedNodeIds() {
        return selectedNodeIds;
    }

    /** Stub-only: ids of the nodes expanded so far (live set). */
    public Set<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }
}
