package kd.imsc.dmw.plugin.formplugin.ecc;

import kd.imsc.imbd.formplugin.AbstractImbdBillListPlugin;

/**
 * @Description 校验项
 */
public class MigrateCheckItemECCListPlugin extends AbstractImbdBillListPlugin {

}
