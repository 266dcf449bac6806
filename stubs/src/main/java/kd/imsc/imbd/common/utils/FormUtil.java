// Stand-in for the form utilities of another application of the same maker: the project's own
// kd.imsc.dmw.utils.FormUtil does the same, so these hand on to it.
package kd.imsc.imbd.common.utils;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class FormUtil {
    public static void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        kd.imsc.dmw.utils.FormUtil.addF7Listener(form, f7Name);
    }

    public static void updateView(IFormView view, String... fields) {
        kd.imsc.dmw.utils.FormUtil.updateView(view, fields);
    }
}
