// Stand-in for the host platform's CardEntry: an entry shown as cards, with per-cell styles.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Object> customProperties = new HashMap<>();

    /**
     * This is only kept here; the platform sends these properties to the client.
     */
    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        customProperties.put(key + "#" + row, properties);
    }
}
