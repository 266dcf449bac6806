package kd.imsc.dmw.plugin.formplugin.tpl;

import kd.imsc.imbd.formplugin.AbstractImbdBillPlugin;

/**
 * 工具与技术DMW迁移项目 表单插件
 */
public class MigrateProjectEditPlugin extends AbstractImbdBillPlugin {

}
