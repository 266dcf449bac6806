// Stand-in for the host platform's ListShowParameter: opens the list of an entity (billFormId),
// optionally as a lookup (F7) that returns the selected rows.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    /** The rows a linked list shows (provisional, engine). */
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection pkIds) {
        this.linkQueryPkIdCollection = pkIds;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selectedRows;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }
}
