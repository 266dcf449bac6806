/*
 * After the base class refreshes a node, sets the tree list's query order so migration scheme
 * nodes load sorted by id.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

public class MigrateSchemeListPlugin extends AbstractImbdBdTreeListPlugin {

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel model = (TreeListModel) this.getTreeModel();
        model.getQueryParas().put("order", "id");
    }
}
