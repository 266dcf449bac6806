/*
 * Validates saved migration schemes. For each bill, checkMigrateObjEntry inspects the
 * treeentryentity rows and reports through tipMessage when the collection is empty or no row has a
 * migrateobject set. The validator only reports and does not change the bill.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migratescheme;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @Description 基础资料迁移方案 保存 校验器
 */
public class MigrateSchemeSaveValidator extends AbstractImbdValidator {

    @Override
    public Set<String> preparePropertys() {
        // migrateobject is added so that the rows' reference is loaded when the filter reads it.
        Set<String> fields = super.preparePropertys();
        fields.add("migrateobject");
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            checkMigrateObjEntry(rowDataEntity);
        }
    }

    /**
     * @Description: 保存方案 至少有一行填写了迁移对象
     */
    private void checkMigrateObjEntry(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("treeentryentity");
        // An empty or absent entry collection gets the message without reaching the stream.
        if (CollectionUtils.isEmpty(entrys)) {
            tipMessage(rowDataEntity);
            return;
        }

        // Rows whose migrateobject is null are dropped. For example, three blank rows give an
        // empty list and the same message as an empty table.
        List<DynamicObject> migObj = entrys.stream().filter(n -> n.getDynamicObject("migrateobject") != null)
            .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(migObj)) {
            tipMessage(rowDataEntity);
        }
    }

    private void tipMessage(ExtendedDataEntity rowDataEntity) {
        String msg =
            ResManager.loadKDString("一个迁移方案必须有一个迁移对象。", "MigrateSchemeSaveValidator_0", "imsc-dmw-platform");
        // A bill gets at most one message, because each path calls this once and then stops.
        addMessage(rowDataEntity, msg);
    }
}
