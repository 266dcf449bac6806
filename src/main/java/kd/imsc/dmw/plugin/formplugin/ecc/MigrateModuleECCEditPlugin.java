package kd.imsc.dmw.plugin.formplugin.ecc;

import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * @Description 模块编辑表单插件
 */
public class MigrateModuleECCEditPlugin extends AbstractImbdBdEditPlugin {

}
