/*
 * Lets the user choose between the "initmodel" and "allmodel" migration models and hands the
 * choice back to the view that opened it. The current choice is kept in the page cache under
 * "migrationmodel". It is seeded from the caller's custom parameter on creation and overwritten by
 * the two model buttons, and switchModel mirrors it into the "modelgroup" field. Confirming saves
 * "modelgroup" to the parent view's page cache and to the user's stored memory for the source
 * system, then closes the form; cancelling just closes it.
 */
package kd.imsc.dmw.plugin.formplugin.migwizard;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.imsc.dmw.consts.MigrationWizardConst;
import kd.imsc.dmw.helper.migwizard.MigrationWizardHelper;
import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

public class MigrationContentPlugin extends ImbdDymicTplEditPlugin {

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        addClickListeners("initmodel", "allmodel", "cancel", "sure","scale");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // Seeding the cache from the caller lets a previously chosen model appear selected as soon
        // as the form opens.
        getView().getPageCache().put("migrationmodel",
                (String) getView().getFormShowParameter().getCustomParam("migrationmodel"));
        switchModel();
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // The map has an EAS entry only, so only the EAS label and its row flex are passed to the
        // helper's visibility handling.
        Map<String, String[]> tagMap = new HashMap<>(8);
        tagMap.put("EAS", new String[]{"eascontentlabel","fourrowflex"});
        MigrationWizardHelper.controlDisplayAndHide(getView(), tagMap);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "initmodel":
                getView().getPageCache().put("migrationmodel", "initmodel");
                switchModel();
                break;
            case "allmodel":
                getView().getPageCache().put("migrationmodel", "allmodel");
                switchModel();
                break;
            case "cancel":
                getView().close();
                break;
            case "sure":
                storeMemory();
                break;
            case MigrationWizardConst.SCALE:
                MigrationWizardHelper.setScale(MigrationWizardConst.PRECAUTION_FLEX, getView());
                break;
            case "downloadtemplate":
                downloadTemplate();
                break;
            default:
                break;
        }
    }

    private void switchModel() {

        String migrationModel = getView().getPageCache().get("migrationmodel");
        if (StringUtils.isNotEmpty(migrationModel)) {
            // Any non-empty value other than "initmodel" selects "allmodel", so "xyz" becomes
            // "allmodel"; an empty or missing cache value leaves the field unchanged.
            String selectBtn = "initmodel".equals(migrationModel) ? "initmodel" : "allmodel";
            getModel().setValue("modelgroup", selectBtn);
            getView().updateView("modelgroup");
        }
    }

    private void downloadTemplate() {

    }

    private void storeMemory() {

        // The field value is saved rather than the cache value, so whatever the group field holds
        // when the user confirms is what the parent receives.
        String model = (String) getModel().getValue("modelgroup");
        getView().getParentView().getPageCache().put("migrationmodel", model);
        MigrationWizardHelper.setUserMemory((String) getView().getFormShowParameter().getCustomParam("sourcesystem"), model);
        getView().close();
    }
}
