// Stand-in for the host platform's TreeView: a tree of nodes the user clicks (treeNodeClick) and checks
// (treeNodeCheck; checking a node checks the nodes under it, unchecking also unchecks the nodes above it).
// Disabled nodes can't be checked; the checked nodes are the selected ones, the clicked node the focused one.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import standin.Forms;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> nodeCheckListeners = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private TreeNode root;
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        nodeCheckListeners.add(listener);
    }

    /** The user clicks a node; in a list with a tree the tree plug-ins see it and the list reloads for it. */
    public void clickNode(Object parentNodeId, Object nodeId) {
        focusNodeId = nodeId == null ? null : nodeId.toString();
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            TreeNode node = list.getTreeModel().getRoot().getTreeNode(focusNodeId);
            TreeNodeEvent evt = new TreeNodeEvent(this, parentNodeId != null ? parentNodeId
                    : node == null ? null : node.getParentid(), nodeId);
            list.fire(p -> {
                if (p instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) p).treeNodeClick(evt);
                }
            });
            Forms.loadList(list);
        }
    }

    /** Loads a node's children again (a list's tree). */
    public void queryTreeNodeChildren(String parentNodeId, String nodeId) {
        if (view instanceof ListView) {
            ((ListView) view).getTreeModel().refreshNode(nodeId);
        }
    }

    public void treeNodeClick(String parentNodeId, String nodeId) {
        clickNode(parentNodeId, nodeId);
    }

    /** The user checks or unchecks a node. */
    public void check(String nodeId, boolean check) {
        TreeNode node = root == null ? null : root.getTreeNode(nodeId);
        if (node == null || disabled.contains(nodeId)) {
            Forms.print("  (node " + nodeId + " can't be checked)");
            return;
        }
        List<String> ids = new ArrayList<>();
        collect(node, ids);
        if (check) {
            checked.addAll(ids);
        } else {
            checked.removeAll(ids);
            for (TreeNode p = root.getTreeNode(node.getParentid()); p != null; p = root.getTreeNode(p.getParentid())) {
                checked.remove(p.getId());
            }
        }
        for (TreeNodeCheckListener l : new ArrayList<>(nodeCheckListeners)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(this, node.getParentid(), nodeId, check));
        }
    }

    private static void collect(TreeNode node, List<String> ids) {
        ids.add(node.getId());
        for (TreeNode c : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            collect(c, ids);
        }
    }

    public void deleteAllNodes() {
        root = null;
        checked.clear();
        disabled.clear();
    }

    public void addNode(TreeNode node) {
        TreeNode parent = root == null ? null : root.getTreeNode(node.getParentid());
        if (parent == null) {
            root = node;
        } else {
            parent.addChild(node);
        }
    }

    public void updateNode(TreeNode node) {
        if (node.isDisabled()) {
            disabled.add(node.getId());
        } else {
            disabled.remove(node.getId());
        }
    }

    public void updateNodes(List<TreeNode> nodes) {
        nodes.forEach(this::updateNode);
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        nodes.forEach(n -> checked.add(n.getId()));
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    /**
     * The body is empty here, so no node is expanded, whereas the platform's TreeView expands the
     * given node in the client's tree.
     */
    public void expand(String nodeId) {
    }

    /**
     * The body is empty here, so nothing is scrolled into view, whereas the platform's TreeView
     * shows the given node in the client's tree.
     */
    public void showNode(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        Forms.print((kd.bos.mvc.form.FormView) view, "focus " + key, node.getId() + " " + node.getText());
    }

    public Set<String> getChecked() {
        return checked;
    }

    public TreeState getTreeState() {
        return new TreeState(new ArrayList<>(checked), focusNodeId);
    }

    /** Stand-in for the platform's TreeState: the checked (selected) node ids and the focused node. */
    public static class TreeState {
        private final List<String> checkedNodeIds;
        private final String focusNodeId;

        TreeState(List<String> checkedNodeIds, String focusNodeId) {
            this.checkedNodeIds = checkedNodeIds;
            this.focusNodeId = focusNodeId;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return checkedNodeIds;
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(checkedNodeIds);
        }
    }
}
