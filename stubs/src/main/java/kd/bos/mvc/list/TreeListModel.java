// Stand-in for the host platform's TreeListModel: a list's tree grouped by its entity's parent field; a node's
// children come from the tree plug-ins' refreshNode, with the query parameters they set.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import standin.Layouts;

public class TreeListModel implements ITreeModel {
    /** The root node's id of a grouped tree. */
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final ListView view;
    private final TreeNode root = new TreeNode("", ROOT_ID, "全部");
    private final GroupProp groupProp;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel(ListView view) {
        this.view = view;
        String entity = Layouts.entityOf(view.getBillFormId());
        groupProp = new ParentBasedataProp("parent", new BasedataEntityType(entity));
        Layouts.entityType(entity).registerSimpleProperty(groupProp);
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public TreeNode refreshNode(String nodeId) {
        TreeNode node = root.getTreeNode(nodeId, 20);
        if (node != null) {
            RefreshNodeEvent e = new RefreshNodeEvent(view, nodeId);
            view.fire(p -> {
                if (p instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) p).refreshNode(e);
                }
            });
            node.setChildren(e.getChildNodes() == null ? new ArrayList<>() : e.getChildNodes());
        }
        return node;
    }

    public GroupProp getGroupProp() {
        return groupProp;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    /** The query parameters the nodes load with. */
    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public String getTextFormat() {
        return "name";
    }
}
