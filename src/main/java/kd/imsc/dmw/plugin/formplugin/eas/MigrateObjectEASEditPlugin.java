package kd.imsc.dmw.plugin.formplugin.eas;

import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * EAS 要素编码表单插件
 */
public class MigrateObjectEASEditPlugin extends AbstractImbdBdEditPlugin {
}
