package kd.imsc.dmw.plugin.formplugin.ecc;

import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * @Description 校验项表单插件
 */
public class MigrateCheckItemECCEditPlugin extends AbstractImbdBdEditPlugin {
}
