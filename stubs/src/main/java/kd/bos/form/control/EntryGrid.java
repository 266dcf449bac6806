// Stand-in for the host platform's EntryGrid: the grid of an entry (its key is the entry's name),
// with selected rows, row-click and hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private int[] selectRows = new int[0];
    private final List<kd.bos.form.events.PackageDataListener> packageDataListeners = new ArrayList<>();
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

    public void addPackageDataListener(kd.bos.form.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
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
