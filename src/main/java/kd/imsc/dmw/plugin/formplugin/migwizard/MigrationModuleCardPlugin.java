/*
 * Sets up one card embedded by the preset scheme page, showing a module name, only the hook image,
 * or neither, depending on its custom parameters.
 */
package kd.imsc.dmw.plugin.formplugin.migwizard;

import java.util.EventObject;

import kd.imsc.dmw.utils.StringUtils;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

public class MigrationModuleCardPlugin extends ImbdDymicTplEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        String isSupportInitAll = (String) getView().getFormShowParameter().getCustomParam("isSupportInitAll");
        String moduleName = (String) getView().getFormShowParameter().getCustomParam("modulename");
        // A non-blank module name takes precedence over the "isSupportInitAll" flag, and only the
        // exact string "yes" keeps the hook image visible.
        if (StringUtils.isNotBlank(moduleName)) {
            getModel().setValue("modulename", moduleName);
            getView().setVisible(Boolean.FALSE, "hookimg");
        } else if ("yes".equals(isSupportInitAll)) {
            getView().setVisible(Boolean.FALSE, "modulename");
        } else {
            getView().setVisible(Boolean.FALSE, "hookimg", "modulename");
        }
    }
}
