package kd.imsc.dmw.plugin.formplugin.eas;

import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * EAS 迁移模板表单插件
 */
public class MigrateModuleEASEditPlugin extends AbstractImbdBdEditPlugin {
}
