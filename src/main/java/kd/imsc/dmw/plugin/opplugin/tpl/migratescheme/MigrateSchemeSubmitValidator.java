/*
 * Validates a migration scheme on submit in two steps per bill. First, sortByExecNum reorders the
 * treeentryentity rows by sortnumexec and renumbers seq. Then vertifyErrorSequence rejects a row
 * without an execution number and warns when a dependency runs later than the object that needs
 * it. The sort changes the bill before the checks run, so rows are reordered even when the bill
 * then fails. Detection of late dependencies is handed to MigrateSortNumExecHelper.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migratescheme;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.imsc.dmw.helper.tpl.MigrateSortNumExecHelper;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @Description 提交服务校验器
 */
public class MigrateSchemeSubmitValidator extends AbstractImbdValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("migrateobject");
        fields.add("sortnumdefault");
        fields.add("sortnumexec");
        // The join produces "treeentryentity.seq", so the row sequence field is loaded for
        // renumbering.
        fields.add(String.join(".", "treeentryentity", "seq"));
        return fields;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // 按执行序列号 排序序号 排序，重新根据排序的顺序填充序号号
            sortByExecNum(rowDataEntity);
            // 校验是否存在依赖的执行顺序
            vertifyErrorSequence(rowDataEntity);
        }
    }

    /**
     * 根据顺序序号 排序，重新根据排序的顺序填充序号号
     */
    private void sortByExecNum(ExtendedDataEntity rowDataEntity) {
        DynamicObject bill = rowDataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("treeentryentity");
        // Sorting an ordered stream is stable, so rows with equal sortnumexec keep their earlier
        // relative order. For example, numbers 3,1,3 become 1,3,3, and the two rows numbered 3
        // stay in their previous order.
        List<DynamicObject> entryList =
            entryEntity.stream().sorted(Comparator.comparing(n -> n.getInt("sortnumexec"))).collect(Collectors.toList());
        // Clearing and re-adding puts the same row objects back in sorted order; only their
        // positions change.
        entryEntity.clear();
        entryEntity.addAll(entryList);

        for (int i = 0; i < entryEntity.size(); i++) {
            // seq starts at 0, so the first row after sorting gets 0, the next gets 1, and so on.
            entryEntity.get(i).set("seq", i);
        }
    }

    /**
     * 校验是否存在依赖的执行顺序
     */
    private void vertifyErrorSequence(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject item : entryEntity) {
            // 校验数据完整性：执行序列号不能为空
            int sortNumExec = item.getInt("sortnumexec");
            // A value of 0 counts as unset. The method returns at the first such row, so the bill
            // gets one error and no dependency warning.
            if (sortNumExec == 0) {
                String msg = ResManager.loadKDString("执行顺序号为空，请赋值。", "MigrateSchemeSubmitValidator_0", "imsc-dmw-platform");
                addErrorMessage(dataEntity, msg);
                return;
            }
        }

        // The result is read as a map from a migration object name to the names of its
        // dependencies that are ordered later.
        Map<String, List<String>> errorSequenceMap =
            MigrateSortNumExecHelper.getErrorSequenceMap(entryEntity, "dmw_migratescheme");
        if (!errorSequenceMap.isEmpty()) {
            String title = ResManager.loadKDString("请注意！依赖迁移对象执行顺序在后，可能导致迁移失败。",
                "MigrateSchemeSubmitValidator_1", "imsc-dmw-platform");
            StringBuilder detail = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : errorSequenceMap.entrySet()) {
                String migObjName = entry.getKey();
                List<String> relyObjNameList = entry.getValue();
                for (String relyObjName : relyObjNameList) {
                    String tempMsg =
                        String.format(ResManager.loadKDString("迁移对象【%1$s】的依赖迁移对象【%2$s】执行迁移排序在后。",
                            "MigrateSchemeSubmitValidator_2", "imsc-dmw-platform"), migObjName, relyObjName);
                    // Each object and dependency pair gets its own line, so an object with two
                    // late dependencies yields two lines.
                    detail.append(tempMsg).append('\n');
                }
            }
            // This finding is raised at warning level with a title and the collected detail,
            // unlike the error added for a missing execution number.
            addMessage(dataEntity, title, detail.toString(), ErrorLevel.Warning);
        }
    }

}
