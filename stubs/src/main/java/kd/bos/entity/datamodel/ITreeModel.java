// Stand-in for the host platform's ITreeModel: the nodes of a list's tree.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    /** Reloads a node's children (the tree plug-ins' refreshNode); returns the node, or null. */
    TreeNode refreshNode(String nodeId);
}
