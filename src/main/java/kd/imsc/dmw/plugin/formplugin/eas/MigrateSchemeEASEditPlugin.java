package kd.imsc.dmw.plugin.formplugin.eas;

import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

/**
 * EAS 迁移项目表单插件
 */
public class MigrateSchemeEASEditPlugin extends AbstractImbdBillPlugin {
}
