package kd.imsc.dmw.plugin.formplugin.ecc;

import kd.imsc.imbd.formplugin.AbstractImbdBdTreeListPlugin;

/**
 * @Description 迁移方案配置列表页面
 */
public class MigrateSchemeECCListPlugin extends AbstractImbdBdTreeListPlugin {
}
