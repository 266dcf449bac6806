/*
 * Checks the entryentity rows of a general data mapping bill for duplicates. No two rows may share
 * the same srcnum and tarnum pair. Rows with the same srcnum may not list the same organization,
 * and two of them may not both lack an organization. validate decides per bill whether to check,
 * based on opType and the enable field. judgeEntryRowDup then walks the rows once, keeping a map
 * of pair keys and a per-srcnum map from organization id to row index, where emptryDeal records
 * rows without organizations under a fixed key. Every duplicate adds an error naming both 1-based
 * row numbers.
 */
package kd.imsc.dmw.plugin.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.mservice.CommonMappingtUpgradeServiceImpl;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * @Description 校验分录行有重复数据：
 *              1."源对象编码"和"目标对象编码"组合值行重复
 *              2."源对象编码"的一个"组织"在另一行中也存在
 */
public class ConvGeneralSaveValidator extends AbstractImbdValidator {

    /**
     * Set once by a constructor. Only the value "save" turns on the enable check in validate.
     */
    private final String opType;

    // 保存--需要校验启用状态 其他操作 不需要校验器启用状态
    public ConvGeneralSaveValidator() {
        // The no-argument constructor selects save behaviour.
        this.opType = "save";
    }

    public ConvGeneralSaveValidator(String opType) {
        this.opType = opType;
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("entryentity");
        fields.add("org");
        fields.add("entryentity.srcnum");
        return fields;
    }

    @Override
    public void validate() {
        CommonMappingtUpgradeServiceImpl upgradeService = new CommonMappingtUpgradeServiceImpl();
        upgradeService.beforeExecuteSqlWithResult(null, null, null, null);

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject bill = rowDataEntity.getDataEntity();

            // 若是保存操作 启用的状态下 才进行校验
            if ("save".equals(opType)) {
                String enable = bill.getString("enable");
                // On save, a bill whose enable is "0" is skipped entirely. For any other opType,
                // every bill is checked.
                if ("0".equals(enable)) {
                    continue;
                }
            }
            judgeEntryRowDup(rowDataEntity);
        }
    }

    /**
     * 遍历
     * 1. 分录储存的是 源对象<--->目标对象的组合值。判断该组合值 全局唯一。
     * 2. 超组织分录 同源对象的组织分录的组织全局唯一。
     */
    private void judgeEntryRowDup(ExtendedDataEntity rowDataEntity) {
        // 通用数据映射
        DynamicObject bill = rowDataEntity.getDataEntity();

        DynamicObjectCollection entryEntries = bill.getDynamicObjectCollection("entryentity");
        // <源对象编码&&目标对象编码，行号>
        Map<String, Integer> numRowMap = new HashMap<>(8);
        // <源对象编码, <组织id, 行号>>
        Map<String, Map<Long, Integer>> orgMap = new HashMap<>(8);
        for (int i = 0; i < entryEntries.size(); i++) {
            DynamicObject entry = entryEntries.get(i);
            String number = entry.getString("srcnum");
            // Both codes are joined into the key as strings, so a null code becomes "null". For
            // example, srcnum A and tarnum B give the key "A&&B".
            String tarNumber = entry.getString("tarnum");
            // 源对象编码 <--> 目标对象编码 全局唯一
            String key = number + "&&" + tarNumber;

            // 同源对象的组织必然唯一且不能重复
            // <组织实体id, 行号>
            orgMap.putIfAbsent(number, new HashMap<>(8));
            // All rows with the same srcnum share this one map, which is how an organization on
            // one row is compared with those on earlier rows of that source code.
            Map<Long, Integer> easOrgs = orgMap.get(number);
            DynamicObjectCollection orgEntrys = entry.getDynamicObjectCollection("orgentry");

            // A row with no organization entries counts as an empty organization for its srcnum.
            if (CollectionUtils.isEmpty(orgEntrys)) {
                emptryDeal(rowDataEntity, i, easOrgs);
            }

            // 遍历超组织 不允许重复
            for (DynamicObject orgEntry : orgEntrys) {
                DynamicObject fbasedataid = orgEntry.getDynamicObject("fbasedataid");
                if (fbasedataid == null) {
                    // A null organization counts as empty only when it is the sole entry. Among
                    // several entries, a null one is simply skipped.
                    if (orgEntrys.size() == 1) {
                        emptryDeal(rowDataEntity, i, easOrgs);
                    }
                    continue;
                }
                // The primary key is read as a Long. The name is used only in the message.
                Long orgid = (Long)fbasedataid.getPkValue();
                String orgName = fbasedataid.getLocaleString("name").getLocaleValue();

                Integer integer = easOrgs.get(orgid);
                // integer is the index of the most recent earlier row with this organization under
                // the same srcnum.
                if (integer != null) {
                    // 同源对象的组织必然唯一且不能重复
                    addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("该单据中同源对象编码第%1$s行与第%2$s行EAS组织(%3$s)重复，请复核数据。",
                            "ConvGeneralMapPlugin_2", "imsc-dmw-platform", integer + 1, String.valueOf(i + 1), orgName));
                }
                // Overwrites with the current row, so each repeat is reported against the latest
                // earlier one. Rows 1, 2 and 3 with the same organization give messages for rows 1
                // and 2, then rows 2 and 3.
                easOrgs.put(orgid, i);
            }
            orgMap.put(number, easOrgs);

            // 分录行重复数据判断，源编码和目标编码组合值 不能重复
            if (numRowMap.containsKey(key)) {
                addErrorMessage(rowDataEntity,
                    ResManager.loadKDString("该单据中源对象编码和目标对象编码第%1$s行与第%2$s行数据重复，请复核数据。",
                        "ConvGeneralMapPlugin_0", "imsc-dmw-platform", numRowMap.get(key) + 1, String.valueOf(i + 1)));
            } else {
                // Only the first occurrence is stored, so every repeat is reported against it.
                // Equal pairs on rows 1, 2 and 3 give messages for rows 1 and 2, then rows 1 and
                // 3.
                numRowMap.put(key, i);
            }
        }
    }

    private void emptryDeal(ExtendedDataEntity rowDataEntity, int i, Map<Long, Integer> easOrgs) {
        // Fixed Long key that stands for "no organization" and shares the map with real
        // organization ids.
        Long emptykey = 99999999L;
        // 规定空值的key值
        Integer integer = easOrgs.get(emptykey);
        if (integer != null) {
            // 同源对象的空值必然唯一且不能重复
            addErrorMessage(rowDataEntity, ResManager.loadKDString("该单据中同源对象编码第%1$s行与第%2$s行EAS组织不能全部为空，请复核数据。",
                "ConvGeneralMapPlugin_1", "imsc-dmw-platform", integer + 1, String.valueOf(i + 1)));
        }
        // Stores the current row so that a later empty row with the same srcnum reports against
        // it.
        easOrgs.put(emptykey, i);
    }

}
