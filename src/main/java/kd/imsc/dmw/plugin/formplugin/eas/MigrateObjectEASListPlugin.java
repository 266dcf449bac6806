package kd.imsc.dmw.plugin.formplugin.eas;

import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

/**
 * EAS 要素编码列表插件
 */
public class MigrateObjectEASListPlugin extends AbstractImbdBdTreeListPlugin {
}
