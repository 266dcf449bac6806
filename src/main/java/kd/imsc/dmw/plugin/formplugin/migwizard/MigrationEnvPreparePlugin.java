/*
 * Guide step of the migration wizard: each of its six buttons opens a fixed help article through
 * MigrationWizardHelper.openWebsite. A button acts only if it is registered in registerListener
 * and also has a matching case in click.
 */
package kd.imsc.dmw.plugin.formplugin.migwizard;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.imsc.dmw.helper.migwizard.MigrationWizardHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

public class MigrationEnvPreparePlugin extends ImbdDymicTplEditPlugin {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // The registered keys match the six cases in click one for one.
        addClickListeners("sapguide", "deployready", "iscuse", "iscguide", "oracleguide", "eccguide");
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Keys are matched exactly; any other clicked control falls to the default branch and does
        // nothing.
        switch (key) {
            case "iscuse":
                MigrationWizardHelper.openWebsite(getView(), "https://vip.vendor.example/article/45312");
                break;
            case "deployready":
                MigrationWizardHelper.openWebsite(getView(), "https://club.vendorcloud.example/article/14039");
                break;
            case "iscguide":
                MigrationWizardHelper.openWebsite(getView(), "https://club.vendorcloud.example/article/14205");
                break;
            case "oracleguide":
                MigrationWizardHelper.openWebsite(getView(), "https://developer.vendor.example/article/13678");
                break;
            case "sapguide":
                MigrationWizardHelper.openWebsite(getView(), "https://developer.vendor.example/article/222460220776558848");
                break;
            case "eccguide":
                MigrationWizardHelper.openWebsite(getView(), "https://developer.vendor.example/article/446722665747738624");
                break;
            default:
                break;
        }
    }
}
