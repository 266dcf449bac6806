// Stand-in for the host platform's EntryGrid: the grid of an entry (its key is the entry's name),
// with selected rows, row-click and hyperlink listeners; its rows are packaged for the client (each cell of
// an operation column with the column's items; hidden items are printed).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;
import standin.Forms;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private List<kd.bos.entity.report.CellStyle> cellStyles = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public boolean hasHyperClickListeners() {
        return !hyperListeners.isEmpty();
    }

    /** The user clicks a hyperlink cell. */
    public void hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** Packages the rows for the client: the operation columns' cells of each row. */
    public void packageRows() {
        List<DynamicObject> rows = getModel().getEntryEntity(getEntryKey());
        com.alibaba.fastjson.JSONObject controls = ((FormView) view).getLayout().getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : new ArrayList<>(controls.keySet())) {
            Control c = view.getControl(key);
            if (!(c instanceof OperationColumn)) {
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                List<OperationColItem> items = new ArrayList<>();
                ((OperationColumn) c).getItems().forEach(item -> items.add(new OperationColItem(item.getKey())));
                for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                    l.packageData(new PackageDataEvent(c, rows.get(i), items));
                }
                List<String> hidden = new ArrayList<>();
                items.stream().filter(item -> !item.isVisible()).forEach(item -> hidden.add(item.getOperationKey()));
                if (!hidden.isEmpty()) {
                    Forms.print((FormView) view, "row " + i + " hides", hidden + " in " + c.getKey());
                }
            }
        }
    }

    @Override
    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void setCellStyle(List<kd.bos.entity.report.CellStyle> styles) {
        cellStyles = styles;
    }

    public List<kd.bos.entity.report.CellStyle> getCellStyles() {
        return cellStyles;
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

    public void selectRows(int row) {
        selectRows(new int[]{row});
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
}
