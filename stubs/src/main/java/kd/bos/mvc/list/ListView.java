// Stand-in for the host platform's ListView: the list of an entity's stored objects that pass the
// list's filters (its parameter's and setFilter's), with the rows the user selected and hyperlink clicks.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import standin.Forms;

public class ListView extends FormView implements ITreeListView {
    private TreeListModel treeModel;
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListView(String formId, ListShowParameter parameter, JSONObject layout, FormView parent) {
        super(formId, parameter, layout, parent);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    /** The user selects rows by their index in the list. */
    public void select(int[] indexes) {
        selectedRows.clear();
        for (int i : indexes) {
            ListSelectedRow row = new ListSelectedRow(rows.get(i).getPkValue());
            row.setRowKey(i);
            row.setNumber(rows.get(i).getString("number"));
            row.setName(rows.get(i).getString("name"));
            selectedRows.add(row);
        }
    }

    /** The user clicks a row's hyperlink cell: billListHyperLinkClick, then (not cancelled) the bill opens. */
    public void hyperLink(String fieldName, int index) {
        select(new int[] {index});
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, fieldName, index, selectedRows.get(0));
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(selectedRows.get(0).getPrimaryKeyValue());
            bill.setStatus(OperationStatus.EDIT);
            showForm(bill);
        }
    }

    /** A list's toolbar reports its item clicks to the list's plug-ins. */
    @Override
    public <T extends kd.bos.form.control.Control> T getControl(String key) {
        boolean created = key != null && !controls.containsKey(key);
        T control = super.getControl(key);
        if (created && control instanceof kd.bos.form.control.Toolbar) {
            for (kd.bos.form.plugin.IFormPlugin p : plugins) {
                if (p instanceof kd.bos.form.control.events.ItemClickListener) {
                    ((kd.bos.form.control.Toolbar) control).addItemClickListener((kd.bos.form.control.events.ItemClickListener) p);
                }
            }
        }
        return control;
    }

    /** The list's tree (grouped by the entity's parent field). */
    @Override
    public TreeListModel getTreeModel() {
        if (treeModel == null) {
            treeModel = new TreeListModel(this);
        }
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return getControl("treeview");
    }

    @Override
    public void refresh() {
        Forms.loadList(this);
    }
}
