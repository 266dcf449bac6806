/*
 * Study step of the migration wizard. After binding, it passes each source system's study label
 * key to MigrationWizardHelper for visibility handling, and it routes its three skip buttons by
 * control key to their own handler methods.
 */
package kd.imsc.dmw.plugin.formplugin.migwizard;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.imsc.dmw.helper.migwizard.MigrationWizardHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

public class MigrationStudyPlugin extends ImbdDymicTplEditPlugin {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        addClickListeners("skipmigrateguide", "skipscheme", "skipprojectexample");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // EAS, NC and ECC each map to a single label key, and the whole map is passed to the
        // helper in one call.
        Map<String, String[]> tagMap = new HashMap<>(8);
        tagMap.put("EAS", new String[]{"easstudylabel"});
        tagMap.put("NC", new String[]{"ncstudylabel"});
        tagMap.put("ECC", new String[]{"eccstudylabel"});
        MigrationWizardHelper.controlDisplayAndHide(getView(), tagMap);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Keys other than the three registered ones fall to the default branch and do nothing.
        switch (key) {
            case "skipmigrateguide":
                doSkipMigrateGuide();
                break;
            case "skipscheme":
                doSkipScheme();
                break;
            case "skipprojectexample":
                doSkipProjectExample();
                break;
            default:
                break;
        }
    }

    private void doSkipMigrateGuide() {

    }

    private void doSkipScheme() {

    }

    private void doSkipProjectExample() {

    }
}
