// Stand-in for the host platform's TreeView: a tree of nodes whose node clicks fire treeNodeClick;
// the clicked node becomes the focused one (getTreeState).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final TreeState state = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public TreeState getTreeState() {
        return state;
    }

    /** The user clicks a node. */
    public void clickNode(Object parentNodeId, Object nodeId) {
        state.focusNodeId = nodeId == null ? null : nodeId.toString();
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }

    /** What the client holds of the tree: the focused node. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
