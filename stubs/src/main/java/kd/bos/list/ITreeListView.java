// Stand-in for the host platform's ITreeListView: a list with a tree.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();
}
