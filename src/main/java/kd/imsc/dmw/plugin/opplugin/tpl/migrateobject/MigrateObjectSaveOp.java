/*
 * Registers the migrate object save validator on this operation, so its rules run whenever a
 * migrate object is saved.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migrateobject;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * 迁移对象校验插件
 */
public class MigrateObjectSaveOp extends AbstractImbdOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MigrateObjectSaveValidator());
    }
}
