/*
 * Validates one import object's mapping in a fixed order and stops at the first failure. A data
 * sheet must be chosen and no standard field may be mapped by two columns. For any import way
 * other than new, replacement key fields must also be chosen and each one mapped.
 */
package kd.imsc.dmw.helper.checker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * 字段映射检查：须选择数据页签；一个标准字段只能映射一列；非新增导入须有替换主键字段且已映射
 */
public class ImportFieldMidChecker implements IDataChecker<DynamicObject> {

    @Override
    public void dataCheck(DynamicObject mapping) throws DmwImptException {
        if (StringUtils.isEmpty(mapping.getString("mulsheets"))) {
            throw new DmwImptException(ResManager.loadKDString("请选择数据页签。",
                    "ImportFieldMidChecker_0", "imsc-dmw-platform"), 1001);
        }
        // The set of mapped standard fields built here is reused for the key-field check, so the
        // duplicate scan must run first.
        Set<String> mapped = new HashSet<>();
        List<String> repeated = new ArrayList<>();
        for (DynamicObject row : mapping.getDynamicObjectCollection("entryentity")) {
            String stdField = row.getString("stdfield");
            // Every extra occurrence is added, so a field mapped three times appears twice in the
            // message.
            if (StringUtils.isNotEmpty(stdField) && !mapped.add(stdField)) {
                repeated.add(stdField);
            }
        }
        if (!repeated.isEmpty()) {
            throw new DmwImptException(String.format(ResManager.loadKDString("标准字段被多列映射：%s。",
                    "ImportFieldMidChecker_1", "imsc-dmw-platform"), String.join("、", repeated)), 1001);
        }
        String importWay = mapping.getString("importway");
        // An empty import way is treated like new and needs no key fields.
        if (StringUtils.isEmpty(importWay) || "new".equals(importWay)) {
            return;
        }
        String keyFields = mapping.getString("keyfields");
        // A value made only of commas, such as ",,", counts as having no key fields.
        if (StringUtils.isEmpty(keyFields) || StringUtils.isEmpty(keyFields.replace(",", ""))) {
            throw new DmwImptException(ResManager.loadKDString("导入方式不为新增时，请选择替换主键字段。",
                    "ImportFieldMidChecker_2", "imsc-dmw-platform"), 1001);
        }
        for (String keyField : keyFields.split(",")) {
            if (StringUtils.isNotEmpty(keyField) && !mapped.contains(keyField)) {
                throw new DmwImptException(String.format(ResManager.loadKDString("替换主键字段%s未映射Excel列。",
                        "ImportFieldMidChecker_3", "imsc-dmw-platform"), keyField), 1001);
            }
        }
    }
}
