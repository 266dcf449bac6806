// Stand-in for the host platform's Container: a panel; controls added at run time are kept by key;
// its items fire beforeItemClick/itemClick.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Container extends Control {
    protected final List<Control> items = new ArrayList<>();
    private final List<String> addedKeys = new ArrayList<>();
    private final List<ItemClickListener> itemListeners = new ArrayList<>();
    private boolean collapse;

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemListeners.contains(listener)) {
            itemListeners.add(listener);
        }
    }

    /** The user clicks an item; returns false when a listener cancelled it. */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : new ArrayList<>(itemListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }

    public List<Control> getItems() {
        return items;
    }

    /**
     * Here only each control's key is recorded; the platform's container also sends the new
     * controls to the client page.
     */
    public void addControls(List<Map<String, Object>> controls) {
        for (Map<String, Object> c : controls) {
            addedKeys.add(String.valueOf(c.get("key")));
        }
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        for (Map<String, Object> c : controls) {
            addedKeys.add(Math.min(index++, addedKeys.size()), String.valueOf(c.get("key")));
        }
    }

    /**
     * This only drops keys from the record here, while the platform also removes the controls from
     * the client page.
     */
    public void deleteControls(String... keys) {
        addedKeys.removeAll(Arrays.asList(keys));
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
