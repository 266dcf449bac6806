/*
 * Controls ordering in the migration module tree list. Tree nodes are refreshed in sortnum order.
 * List rows are ordered by whether the framework-supplied filters contain a nested longnumber
 * condition: such a condition gives sortnum-then-parent order, and its absence gives longnumber
 * order.
 */
package kd.imsc.dmw.plugin.formplugin.tpl;

import java.util.List;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

public class MigrateModuleListPlugin extends AbstractImbdBdTreeListPlugin {

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel model = (TreeListModel)this.getTreeModel();
        // Runs after the superclass refresh so that the node query parameters it prepared carry an
        // order entry of sortnum.
        model.getQueryParas().put("order", "sortnum");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterList = e.getQFilters();
        // With no filters at all, the order set by the superclass is left untouched.
        if (CommonUtils.isNull(filterList)) {
            return;
        } else {
            boolean isSort = false;
            for (QFilter qFilter : filterList) {
                // The nested conditions of each filter are searched for one on longnumber; the
                // first hit ends both loops.
                List<QFilter.QFilterNest> nestList = qFilter.getNests(true);
                if (CommonUtils.isNull(nestList)) {
                    continue;
                }

                for (QFilter.QFilterNest qFilterNest : nestList) {
                    if ("longnumber".equals(qFilterNest.getFilter().getProperty())) {
                        isSort = true;
                        break;
                    }
                }

                if (isSort) {
                    break;
                }
            }

            // Example: a filter with a nested longnumber condition yields "sortnum asc,parent
            // asc"; filters with no such nest yield "longnumber asc".
            if (isSort) {
                e.setOrderBy("sortnum asc,parent asc");
            } else {
                e.setOrderBy("longnumber asc");
            }
        }
    }

}
