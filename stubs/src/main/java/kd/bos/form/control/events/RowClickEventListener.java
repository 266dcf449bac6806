// Stand-in for the host platform's RowClickEventListener: rows clicked in an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
