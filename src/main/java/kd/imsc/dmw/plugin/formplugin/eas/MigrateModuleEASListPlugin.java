package kd.imsc.dmw.plugin.formplugin.eas;

import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

/**
 * EAS 迁移模板列表插件
 */
public class MigrateModuleEASListPlugin extends AbstractImbdBdTreeListPlugin {
}
