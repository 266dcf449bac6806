package kd.imsc.dmw.plugin.formplugin.ecc;

import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

/**
 * @Description 模块列表
 */
public class MigrateModuleECCListPlugin extends AbstractImbdBdTreeListPlugin {
}
