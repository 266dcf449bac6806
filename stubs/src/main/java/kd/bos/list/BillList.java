// Stand-in for the host platform's BillList: the grid of a list form. When the list loads, each row is
// packaged (listeners see the stored object with its 1-based fseq); hidden operation-column items are printed.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.mvc.form.FormView;
import standin.Forms;

public class BillList extends Control {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public void refresh() {
        ((IListView) view).refresh();
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    /** The row the user is on: the last one selected. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public void hideOperateItems(String operateColumnKey, int row, List<String> operateKeys) {
        Forms.print((FormView) view, "row " + row + " hides", operateKeys + " in " + operateColumnKey);
    }

    /** Packages the loaded rows for the client. */
    public void packageRows(List<DynamicObject> rows) {
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = new DynamicObject(rows.get(i).getDynamicObjectType());
            row.getValues().putAll(rows.get(i).getValues());
            row.getValues().put("fseq", i + 1);
            for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                l.packageData(new PackageDataEvent(this, row, null));
            }
        }
    }
}
