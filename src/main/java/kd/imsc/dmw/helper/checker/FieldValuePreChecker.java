/*
 * Validates the first-row fields read from each template sheet before mapping starts. A missing or
 * empty sheet map fails at once, while problems within sheets are gathered into one message, so a
 * single exception reports every sheet.
 */
package kd.imsc.dmw.helper.checker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * 模板前置检查：每个页签首行须有字段，且同一页签内字段名不重复
 */
public class FieldValuePreChecker implements IDataChecker<Map<String, List<ExcelFieldInfoModel>>> {

    @Override
    public void dataCheck(Map<String, List<ExcelFieldInfoModel>> sheetFields) throws DmwImptException {
        if (sheetFields == null || sheetFields.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("模板没有页签。",
                    "FieldValuePreChecker_0", "imsc-dmw-platform"), 1001);
        }
        StringBuilder msg = new StringBuilder();
        for (Map.Entry<String, List<ExcelFieldInfoModel>> sheet : sheetFields.entrySet()) {
            // A sheet with a null or empty field list is reported and skipped, because there is
            // nothing to check for duplicates.
            if (sheet.getValue() == null || sheet.getValue().isEmpty()) {
                msg.append(String.format(ResManager.loadKDString("页签【%s】首行没有字段。",
                        "FieldValuePreChecker_1", "imsc-dmw-platform"), sheet.getKey()));
                continue;
            }
            Set<String> names = new HashSet<>();
            List<String> repeated = new ArrayList<>();
            for (ExcelFieldInfoModel field : sheet.getValue()) {
                // HashSet.add returns false on any repeat, and the contains check lists each name
                // only once, so fields a, b, a, a report just "a".
                if (!names.add(field.getName()) && !repeated.contains(field.getName())) {
                    repeated.add(field.getName());
                }
            }
            if (!repeated.isEmpty()) {
                msg.append(String.format(ResManager.loadKDString("页签【%1$s】首行字段重复：%2$s。",
                        "FieldValuePreChecker_2", "imsc-dmw-platform"), sheet.getKey(), String.join("、", repeated)));
            }
        }
        // An exception with code 1001 is thrown only when some sheet produced a message; otherwise
        // the check passes silently.
        if (msg.length() > 0) {
            throw new DmwImptException(msg.toString(), 1001);
        }
    }
}
