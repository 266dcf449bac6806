/*
 * Registers MigrateSchemeSubmitValidator on submit, which reorders scheme rows by execution number
 * and checks their dependency order.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migratescheme;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * @Description 基础资料迁移方案 提交操作插件
 */
public class MigrateSchemeSubmitOp extends AbstractImbdOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MigrateSchemeSubmitValidator());
    }

}
