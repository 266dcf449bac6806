// Stand-in for the host platform's EntryGrid: the grid of an entry (its key is the entry's name),
// with its column controls, selected rows and row-click, cell-click, hyperlink and data-bind listeners; its rows
// are packaged for the client (each cell of an operation column with the column's items; hidden items are printed).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;

public class EntryGrid extends Container {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<PackageDataListener> packageListeners = new ArrayList<>();
    private final List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private List<kd.bos.entity.report.CellStyle> cellStyles = new ArrayList<>();

    @Override
    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** The user clicks a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int row) {
        for (kd.bos.form.events.HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageListeners.add(listener);
    }

    /** Packages the rows for the client: the operation columns' cells of each row. */
    public void packageRows() {
        List<kd.bos.dataentity.entity.DynamicObject> rows = getModel().getEntryEntity(getEntryKey());
        com.alibaba.fastjson.JSONObject controls = ((kd.bos.mvc.form.FormView) view).getLayout().getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : new ArrayList<>(controls.keySet())) {
            Control c = view.getControl(key);
            if (!(c instanceof OperationColumn)) {
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                List<OperationColItem> items = new ArrayList<>();
                ((OperationColumn) c).getItems().forEach(item -> items.add(new OperationColItem(item.getKey())));
                for (PackageDataListener l : new ArrayList<>(packageListeners)) {
                    l.packageData(new kd.bos.form.events.PackageDataEvent(c, rows.get(i), items));
                }
                List<String> hidden = new ArrayList<>();
                items.stream().filter(item -> !item.isVisible()).forEach(item -> hidden.add(item.getOperationKey()));
                if (!hidden.isEmpty()) {
                    standin.Forms.print((kd.bos.mvc.form.FormView) view, "row " + i + " hides", hidden + " in " + c.getKey());
                }
            }
        }
    }

    /**
     * The list is only stored here and no method of this stub reads it, so no cell is styled,
     * whereas the platform's EntryGrid applies these styles to the grid's cells on the client.
     */
    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        cellStyles = styles;
    }

    /** Opens the attachment field cell {c: field, r: row}. */
    public void attachmentClick(java.util.Map<String, Object> cell) {
        standin.Forms.print("[" + view.getEntityId() + "] attachments of " + cell.get("c") + " row " + cell.get("r"));
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows == null ? new int[0] : rows;
    }

    /** Selects one row and makes it the current row; -1 selects none. */
    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[]{row});
        if (row >= 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        }
    }

    /** The user selects rows: the current row moves to the last one and entryRowClick fires. */
    public void select(int[] rows) {
        selectRows(rows);
        if (rows.length > 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), rows[rows.length - 1]);
        }
        for (int row : rows) {
            for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
                l.entryRowClick(new RowClickEvent(this, row));
            }
        }
    }

    /** The user clicks a cell: the row becomes current and cellClick fires. */
    public void cellClick(String fieldKey, int row) {
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    /** The grid has bound its rows (the form shows its data). */
    public void bindData() {
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }
}
