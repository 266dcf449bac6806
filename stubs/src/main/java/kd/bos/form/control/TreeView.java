// Stand-in for the host platform's TreeView: a tree whose node clicks fire treeNodeClick.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    /** The user clicks a node. */
    public void clickNode(Object parentNodeId, Object nodeId) {
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentNodeId, nodeId));
        }
    }
}
