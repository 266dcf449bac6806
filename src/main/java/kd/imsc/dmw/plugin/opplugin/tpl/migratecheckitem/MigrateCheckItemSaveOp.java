/*
 * Registers the check item save validator on this operation, so the validator's rules run whenever
 * a check item is saved.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migratecheckitem;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 检查项保存操作插件
 */
public class MigrateCheckItemSaveOp extends AbstractImbdOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MigrateCheckItemSaveValidator());
    }

}
