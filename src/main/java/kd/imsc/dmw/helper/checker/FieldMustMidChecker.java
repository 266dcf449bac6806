/*
 * Rejects a field mapping in which any column flagged must has no standard field, and names all
 * such columns at once in one DmwImptException with code 1001.
 */
package kd.imsc.dmw.helper.checker;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * 必录检查：模板中的必录列（列名带“*”）须映射标准字段
 */
public class FieldMustMidChecker implements IDataChecker<DynamicObject> {

    @Override
    public void dataCheck(DynamicObject mapping) throws DmwImptException {
        List<String> unmapped = new ArrayList<>();
        for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
            // Offending columns are collected rather than thrown on the first hit, so the user
            // sees every unmapped required column; an empty entry collection passes.
            if (row.getBoolean("must") && StringUtils.isEmpty(row.getString("stdfield"))) {
                unmapped.add(row.getString("excelfield"));
            }
        }
        if (!unmapped.isEmpty()) {
            throw new DmwImptException(String.format(ResManager.loadKDString("必录列未映射标准字段：%s。",
                    "FieldMustMidChecker_0", "imsc-dmw-platform"), String.join("、", unmapped)), 1001);
        }
    }
}
