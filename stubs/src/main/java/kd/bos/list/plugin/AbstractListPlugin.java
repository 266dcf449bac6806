// Stand-in for the host platform's AbstractListPlugin: the plug-in of an entity's list; setFilter
// runs before the rows load.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    /** A hyperlink cell of a row was clicked; unless cancelled the list opens the row's bill. */
    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) {
    }

    public IListView getListView() {
        return (IListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getListView().getSelectedRows();
    }
}
