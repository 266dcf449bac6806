// Stand-in for the host platform's TreeNodeEvent: the clicked node of a tree.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private kd.bos.entity.tree.TreeNode expandedNode;
    private final Object parentNodeId;
    private final Object nodeId;

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public void setExpandedNode(kd.bos.entity.tree.TreeNode expandedNode) {
        this.expandedNode = expandedNode;
    }

    public kd.bos.entity.tree.TreeNode getExpandedNode() {
        return expandedNode;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
