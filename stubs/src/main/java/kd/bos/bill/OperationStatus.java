// Stand-in for the host platform's OperationStatus: whether a form opens new, for edit or to view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }

    public static OperationStatus forValue(int value) {
        return values()[value];
    }
}
