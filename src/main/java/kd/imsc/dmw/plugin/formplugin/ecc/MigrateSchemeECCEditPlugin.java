package kd.imsc.dmw.plugin.formplugin.ecc;

import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

/**
 * @Description 迁移方案配置表单
 */
public class MigrateSchemeECCEditPlugin extends AbstractImbdBillPlugin {

}
