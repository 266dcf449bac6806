// Stand-in for the host platform's OperationColItem: one row operation of an operation column.
package kd.bos.form.operatecol;

public class OperationColItem {
    private boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
