/*
 * Opens a web page in the view when one of three link controls is clicked, on top of the inherited
 * template edit form. registerListener must subscribe the three keys before click can receive
 * them, and click maps each key to its own page through MigrationWizardHelper.
 */
package kd.imsc.dmw.plugin.formplugin.nc;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.imsc.dmw.helper.migwizard.MigrationWizardHelper;
import kd.imsc.imbd.formplugin.tpl.ImbdDymicTplEditPlugin;

public class MigrateConfigNCFormPlugin extends ImbdDymicTplEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] keys = new String[] {"dblinkconfig", "oraclelinkconfig", "sqllinkconfig"};
        addClickListeners(keys);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Keys other than the three registered ones fall through the switch and do nothing beyond
        // the base click.
        switch (key) {
            case "dblinkconfig":
                // 数据库连接信息配置帮助文档
                MigrationWizardHelper.openWebsite(this.getView(), "https://help.vendor.example/article/389080755525331200");
                break;
            case "oraclelinkconfig":
                // Oracle数据库连接信息配置
                MigrationWizardHelper.openWebsite(this.getView(), "https://help.vendor.example/article/13678");
                break;
            case "sqllinkconfig":
                // SqlServer数据库连接信息配置
                MigrationWizardHelper.openWebsite(this.getView(), "https://help.vendor.example/article/13689");
                break;
        }

    }
}
