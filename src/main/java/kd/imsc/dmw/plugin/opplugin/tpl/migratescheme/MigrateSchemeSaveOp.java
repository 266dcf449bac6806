/*
 * Registers MigrateSchemeSaveValidator on save, so a saved scheme needs at least one row with a
 * migration object.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migratescheme;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * @Description 基础资料迁移方案 保存操作 服务插件
 */
public class MigrateSchemeSaveOp extends AbstractImbdOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MigrateSchemeSaveValidator());
    }

}
