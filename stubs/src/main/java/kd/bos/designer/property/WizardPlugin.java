// Stand-in for the host platform's WizardPlugin: the plug-in of a wizard form; its next and previous buttons
// (btnnext, btnprev) report their clicks to it.
package kd.bos.designer.property;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class WizardPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnnext", "btnprev");
    }
}
