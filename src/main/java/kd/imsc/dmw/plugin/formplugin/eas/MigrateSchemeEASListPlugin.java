package kd.imsc.dmw.plugin.formplugin.eas;

import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

/**
 * EAS 迁移项目列表插件
 */
public class MigrateSchemeEASListPlugin extends AbstractImbdBdTreeListPlugin {
}
