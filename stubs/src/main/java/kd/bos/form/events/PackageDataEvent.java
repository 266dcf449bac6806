// Stand-in for the host platform's PackageDataEvent: a cell of a row being packed for the client
// (the column control is the source; the formatted value may be changed).
package kd.bos.form.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
    private final Object rowData;
    private Object formatValue;

    public PackageDataEvent(Object source, Object rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public Object getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
