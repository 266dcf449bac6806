/*
 * Raises a non-blocking warning about template columns that have no standard field. dataAlert
 * collects them for one import object, and alertFormat merges the alerts of all objects under a
 * single heading line.
 */
package kd.imsc.dmw.helper.alerter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.ImportTargetSchemeInfoModel;

/**
 * 未映射字段告警：没有映射标准字段的列导入时被忽略
 */
public class FieldModifyAlerter implements IDataAlerter {

    @Override
    public Object dataAlert(ImportTargetSchemeInfoModel infoModel) {
        DynamicObject mapping = infoModel.getMappingObj();
        if (mapping == null) {
            return null;
        }
        List<String> unmapped = new ArrayList<>();
        // Each row with an empty stdfield contributes its Excel column name; the names are joined
        // with "、", and null is returned when every column is mapped.
        for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
            if (StringUtils.isEmpty(row.getString("stdfield"))) {
                unmapped.add(row.getString("excelfield"));
            }
        }
        return unmapped.isEmpty() ? null : String.join("、", unmapped);
    }

    @Override
    public String alertFormat(List<String> alertList) {
        if (alertList == null || alertList.isEmpty()) {
            return null;
        }
        List<String> lines = new ArrayList<>(alertList.size() + 1);
        lines.add(ResManager.loadKDString("以下列未映射标准字段，导入时将被忽略：", "FieldModifyAlerter_0", "imsc-dmw-platform"));
        for (String alert : alertList) {
            // Only the first "#" between object name and message becomes a colon, so
            // "Sales#colA、colB" becomes "Sales：colA、colB" and any later "#" is left as it is.
            lines.add(alert.replaceFirst("#", "："));
        }
        return String.join("\r\n", lines);
    }
}
