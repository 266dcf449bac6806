package kd.imsc.dmw.plugin.formplugin.ecc;

import kd.imsc.imbd.formplugin.AbstractImbdBdEditPlugin;

/**
 * @Description 迁移对象编辑页插件
 */
public class MigrateObjectECCEditPlugin extends AbstractImbdBdEditPlugin {

}
