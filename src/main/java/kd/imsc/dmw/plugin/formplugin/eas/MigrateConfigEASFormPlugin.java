/*
 * Opens help pages from a configuration and deployment step. registerListener subscribes three
 * buttons to clicks. click maps each button key to a fixed help article, which
 * MigrationWizardHelper opens against the current view.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.imsc.dmw.helper.migwizard.MigrationWizardHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * EAS迁移-配置部署
 *
 */
public class MigrateConfigEASFormPlugin extends ImbdDymicTplEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("iscdeploy", "isclinkmanual", "easlinkconfig");
    }

    @Override
    public void click(EventObject evt) {
        // The base template's click handling runs first. After that, the key picks the article to
        // open.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "iscdeploy":
                MigrationWizardHelper.openWebsite(this.getView(), "https://help.example/article/14039");
                break;
            case "isclinkmanual":
                // 集成云EAS连接配置说明
                MigrationWizardHelper.openWebsite(this.getView(), "https://help.example/article/14205");
                break;
            case "easlinkconfig":
                // EAS连接配置说明
                MigrationWizardHelper.openWebsite(this.getView(),
                    "https://help.example/article/13674?productLineId=29&isKnowledge=2&lang=zh-CN");
                break;
            // Keys other than the three registered buttons reach this branch and do nothing.
            default:
                break;
        }
    }
}
