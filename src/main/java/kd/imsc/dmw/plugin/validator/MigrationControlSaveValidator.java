/*
 * Blocks saving a migration control record when another stored record has the same bizscope and
 * shares at least one organization from its orgs collection. validate checks each entity in turn
 * and attaches one error message to every entity whose duplicate query finds a match.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 保存校验：同一业务领域下适用组织不可重复。
 *
 */
public class MigrationControlSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        //校验同一业务领域下适用组织不可重复
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            boolean isExists = checkGroupFieldUnique(dataEntity.getDataEntity());
            if (isExists) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("同一业务领域下适用组织不可重复。", "MigrationControlSaveValidator_0",
                        "imsc-dmw-platform", new Object[0]));
            }
        }
    }

    /**
     * 验证分组字段是否唯一
     *
     * @param obj 待校验对象
     * @return 校验结果，true表示存在重复，false表示不存在
     */
    private static boolean checkGroupFieldUnique(DynamicObject obj) {
        final String bizId = "bizscope";
        // Matches stored records on the same bizscope, read from this record as a string.
        QFilter filter = new QFilter(bizId, "=", obj.getString(bizId));
        // the record being saved is not its own duplicate
        filter.and("id", "!=", obj.getLong("id"));
        // With orgs, a stored record conflicts when any of its org ids is in this record's list;
        // with no orgs, the filter compares the org id to null instead.
        if (CollectionUtils.isNotEmpty(obj.getDynamicObjectCollection("orgs"))) {
            List<Object> collect =
                    obj.getDynamicObjectCollection("orgs").stream().map(o -> o.getDynamicObject("fbasedataid").get("id"))
                            .collect(Collectors.toList());
            filter.and("orgs.fbasedataid.id", "in", collect);
        } else {
            filter.and("orgs.fbasedataid.id", "=", null);
        }
        // Only existence is asked, so the query answers true as soon as one conflicting record is
        // found.
        return QueryServiceHelper
                .exists("dmw_migration_control", new QFilter[]{filter});
    }
}
