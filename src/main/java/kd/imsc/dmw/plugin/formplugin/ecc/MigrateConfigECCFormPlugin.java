/*
 * Configuration guide form with two tabs, one for the SAP link and one for the SAP agent. Clicking
 * either a flex container or its label activates the matching tab and highlights that container.
 * The other registered controls open external help articles through MigrationWizardHelper. After
 * data binding the link container is highlighted.
 */
package kd.imsc.dmw.plugin.formplugin.ecc;

import java.util.EventObject;

import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.imsc.dmw.helper.migwizard.MigrationWizardHelper;
import kd.imsc.dmw.utils.StyleUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

/**
 * @Description SAP 配置指引
 */
public class MigrateConfigECCFormPlugin extends ImbdDymicTplEditPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each tab has both a flex container and a label registered, so a click on either one
        // switches the tab.
        this.addClickListeners("saplinkflex", "saplinklabel", "sapagentflex", "sapagentlabel", "sapjcoguide",
                "saplinkconfig", "linkconfigone", "linkconfigtwo");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Sets the starting highlight on the link container.
        switchFlexStyle("saplinkflex");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        Tab tab = this.getControl("tabap");
        // Flex and label keys share a case, so both give the same tab and style change.
        switch (key) {
            case "saplinkflex":
            case "saplinklabel":
                tab.activeTab("saplinkpage");
                switchFlexStyle("saplinkflex");
                break;
            case "sapagentflex":
            case "sapagentlabel":
                tab.activeTab("sapagentpage");
                switchFlexStyle("sapagentflex");
                break;
            case "sapjcoguide":
                // These cases only open an article and leave the tab and highlight unchanged.
                MigrationWizardHelper.openWebsite(this.getView(), "https://portal.example/article/523523156720347392");
                break;
            case "saplinkconfig":
                MigrationWizardHelper.openWebsite(this.getView(), "https://devcenter.example/article/222460220776558848");
                break;
            case "linkconfigone":
            case "linkconfigtwo":
                MigrationWizardHelper.openWebsite(this.getView(), "https://devcenter.example/article/446722665747738624");
                break;
            default:
                break;
        }
    }

    /**
     * Any mode other than "saplinkflex" highlights the agent container; the active container gets
     * #5582F3 and #FFFFFF, the other gets #FFFFFF and #666666.
     */
    private void switchFlexStyle(String mode) {
        if ("saplinkflex".equals(mode)) {
            StyleUtils.setContainerStyle(this.getView(), "saplinkflex", "", "#5582F3", "#FFFFFF");
            StyleUtils.setContainerStyle(this.getView(), "sapagentflex", "", "#FFFFFF", "#666666");
        } else {
            StyleUtils.setContainerStyle(this.getView(), "saplinkflex", "", "#FFFFFF", "#666666");
            StyleUtils.setContainerStyle(this.getView(), "sapagentflex", "", "#5582F3", "#FFFFFF");
        }
    }
}
