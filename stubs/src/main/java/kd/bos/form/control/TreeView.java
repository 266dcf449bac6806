// Stand-in for the host platform's TreeView: a tree whose node clicks fire treeNodeClick.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    private final List<TreeNode> roots = new ArrayList<>();
    private final List<String> checked = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private TreeNode focus;

    /** The tree's nodes, its checked and expanded node ids, its focused node (provisional, engine). */
    public List<TreeNode> getRoots() {
        return roots;
    }

    public List<String> getChecked() {
        return checked;
    }

    public List<String> getExpanded() {
        return expanded;
    }

    public TreeNode getFocus() {
        return focus;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void deleteAllNodes() {
        roots.clear();
        checked.clear();
    }

    /** Replaces the nodes of the same ids (their state, e.g. disabled). */
    public void updateNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            for (int i = 0; i < roots.size(); i++) {
                if (roots.get(i).getId().equals(node.getId())) {
                    roots.set(i, node);
                }
            }
        }
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            checked.add(node.getId());
        }
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void showNode(String nodeId) {
        expand(nodeId);
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public void treeNodeClick(String parentNodeId, String nodeId) {
        clickNode(parentNodeId, nodeId);
    }

    /** The user clicks a node. */
    public void clickNode(Object parentNodeId, Object nodeId) {
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }
}
