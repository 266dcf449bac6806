// Stand-in for the base class ImbdBdTplEditPlugin of another application of the same maker: the template edit plug-in of
// base data, with helpers for F7 fields and row values.
package kd.imsc.imbd.formplugin.tpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

public class ImbdBdTplEditPlugin extends AbstractImbdBdEditPlugin {
    /** Whether propertyChanged should handle changes (always on in the stand-in). */
    protected boolean triggerChangeEvent = true;

    public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        kd.imsc.dmw.utils.FormUtil.addF7Listener(listener, keys);
    }

    /** The object an F7 field of the row holds, or null. */
    public DynamicObject getF7Value(String key, int row) {
        Object v = getModel().getValue(key, row);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The pk of the object an F7 field of the row holds, or null. */
    public Object getF7PKValue(String key, int row) {
        DynamicObject v = getF7Value(key, row);
        return v == null ? null : v.getPkValue();
    }

    public String getStringValue(String key, int row) {
        Object v = getModel().getValue(key, row);
        return v == null ? null : v.toString();
    }

    /** Whether the form's object is new (not yet saved). */
    public boolean isNewCreate() {
        return !getModel().getDataEntity().getDataEntityState().getFromDatabase();
    }
}
