// Stand-in for the host platform's AbstractTreeListPlugin: the plug-in of a list with a tree; refreshNode
// runs before the tree's nodes load.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.ListView;

public class AbstractTreeListPlugin extends AbstractListPlugin {
    public void refreshNode(RefreshNodeEvent e) {
    }

    public Object getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }
}
