// Stand-in for the base class AbstractImbdDymicPlugin of another application of the same maker: the plug-in of a dynamic form.
package kd.imsc.imbd.formplugin;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractImbdDymicPlugin extends AbstractFormPlugin {
    /** Adds the listener to these F7 fields (the project's FormUtil does the same). */
    public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        kd.imsc.dmw.utils.FormUtil.addF7Listener(listener, keys);
    }
}
