// Stand-in for the host platform's TabSelectListener: a tab page was selected.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
