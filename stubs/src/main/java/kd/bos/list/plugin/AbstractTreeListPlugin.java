// Stand-in for the host platform's AbstractTreeListPlugin: the plug-in of a list with a tree, with the tree's
// events (the tree list view fires them); refreshNode runs when a node's children (re)load, the root's before
// each load of the list.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListView;

public class AbstractTreeListPlugin extends AbstractListPlugin {
    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public Object getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }
}
