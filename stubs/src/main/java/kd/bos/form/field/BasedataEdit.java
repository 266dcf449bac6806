// Stand-in for the host platform's BasedataEdit: a reference (F7) field; `f7 <field>` fires
// beforeF7Select and opens the lookup list of the referenced entity.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Fires beforeF7Select; returns false when a listener cancelled. */
    public boolean beforeF7Select(BeforeF7SelectEvent evt) {
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        return !evt.isCancel();
    }
}
