/*
 * Orders the migration object tree list. Tree nodes load sorted by sortnum, and list rows sort by
 * their group's sortnum, then the group's longnumber, then their own sortnum.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

public class MigrateObjectListPlugin extends AbstractImbdBdTreeListPlugin {

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel model = (TreeListModel) this.getTreeModel();
        model.getQueryParas().put("order", "sortnum");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Builds "group.sortnum asc,group.longnumber asc,sortnum asc", so rows within one group
        // fall back to their own sortnum.
        e.setOrderBy(String.join(".", "group", "sortnum") + " asc," +
                String.join(".", "group", "longnumber") + " asc," + "sortnum" +
                " asc");
    }
}
