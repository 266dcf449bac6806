// Stand-in for the host platform's ListView: the list of an entity's stored objects that pass the
// list's filters (its parameter's and setFilter's), with the rows the user selected.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Forms;

public class ListView extends FormView implements IListView {
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final TreeListModel treeModel = new TreeListModel();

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

    public TreeListModel getTreeModel() {
        return treeModel;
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
            row.setName(rows.get(i).getString("name"));
            selectedRows.add(row);
        }
    }

    @Override
    public void refresh() {
        Forms.loadList(this);
    }
}
