package kd.imsc.dmw.plugin.formplugin.ecc;

import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

/**
 * @Description 迁移对象列表页
 */
public class MigrateObjectECCListPlugin extends AbstractImbdBdTreeListPlugin {
}
