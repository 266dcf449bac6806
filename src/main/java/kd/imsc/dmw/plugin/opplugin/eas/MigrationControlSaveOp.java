/*
 * Attaches MigrationControlSaveValidator to the save operation, so the validator checks each save.
 */
package kd.imsc.dmw.plugin.opplugin.eas;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.imsc.dmw.plugin.validator.MigrationControlSaveValidator;

/**
 * @description 迁移方案保存插件
 */
public class MigrationControlSaveOp extends AbstractOperationServicePlugIn {
    /**
     * The validator is registered on every validator-adding event, so each save request gets its
     * own instance.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MigrationControlSaveValidator());
    }
}
