// Stand-in for the host platform's Tab: its pages are its items; selecting a page fires
// tabSelected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        if (currentTab == null && !items.isEmpty()) {
            return items.get(0).getKey();
        }
        return currentTab;
    }

    /** The user selects a page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
