// Stand-in for the base class ImbdDymicTplEditPlugin of another application of the same maker: the template plug-in
// of a dynamic form; on a step form (the layout's "steps" names its tab) btnnext and btnprev move to the next and the
// previous page when no plug-in cancelled the click.
package kd.imsc.imbd.formplugin.tpl;

import java.util.EventObject;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

public class ImbdDymicTplEditPlugin extends AbstractImbdDymicPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnnext", "btnprev");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String steps = getView() instanceof FormView ? ((FormView) getView()).getLayout().getString("steps") : null;
        if (steps == null || !("btnnext".equals(key) || "btnprev".equals(key))
                || this != ((FormView) getView()).getPlugins().stream()
                        .filter(p -> p instanceof ImbdDymicTplEditPlugin).findFirst().orElse(null)) {
            return;
        }
        Tab tab = getControl(steps);
        int at = 0;
        while (at < tab.getItems().size() && !tab.getItems().get(at).getKey().equals(tab.getCurrentTab())) {
            at++;
        }
        at += "btnnext".equals(key) ? 1 : -1;
        if (at >= 0 && at < tab.getItems().size()) {
            tab.select(tab.getItems().get(at).getKey());
        }
    }
}
