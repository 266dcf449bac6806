// Stand-in for the host platform's TreeView: a tree whose node clicks fire treeNodeClick; in a list with a tree
// a click also fires the tree plug-ins' treeNodeClick and reloads the list for the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import standin.Forms;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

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
        treeState.focusNodeId = nodeId == null ? null : nodeId.toString();
        TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(evt);
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            TreeNode node = list.getTreeModel().getRoot().getTreeNode(treeState.focusNodeId);
            TreeNodeEvent treeEvt = new TreeNodeEvent(this, parentNodeId != null ? parentNodeId
                    : node == null ? null : node.getParentid(), nodeId);
            list.fire(p -> {
                if (p instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) p).treeNodeClick(treeEvt);
                }
            });
            Forms.loadList(list);
        }
    }

    /** Loads a node's children again. */
    public void queryTreeNodeChildren(String parentNodeId, String nodeId) {
        if (view instanceof ListView) {
            ((ListView) view).getTreeModel().refreshNode(nodeId);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The tree's state: the focused node. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
