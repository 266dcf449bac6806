/*
 * Validates check items before they are saved. For each row, validate first compares its parameter
 * entries with the cached stored copy, which getDbCheckItem loads once for all rows. If variables
 * were added or removed, checkParamStatus rejects the save while matching projects hold the item
 * in one of the checkStatus states. Next, each entry's semicolon-separated default values are
 * checked against the variable's data type. Last, the service flow ids of all rows go to the
 * helper in one batch, and any messages it returns are attached to every row using that flow.
 */
package kd.imsc.dmw.plugin.opplugin.tpl.migratecheckitem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imsc.dmw.helper.tpl.MigrateCheckItemHelper;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideProjectHelper;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.validator.AbstractImbdValidator;

/**
 * 检查项目校验插件
 */
public class MigrateCheckItemSaveValidator extends AbstractImbdValidator {

    /**
     * Status codes passed to the project query's "in" filter in checkParamStatus; only projects
     * whose entry for this item has one of these codes block a change.
     */
    private static final String[] checkStatus = new String[]{"A", "B", "C"};

    /**
     * Adds serviceflowid to the loaded properties, so getLong("serviceflowid") in validate reads a
     * loaded field.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> strings = super.preparePropertys();
        strings.add("serviceflowid");
        return strings;
    }

    @Override
    public void validate() {
        int size = getDataEntities().length;
        Set<Long> serviceFlowIdSet = new HashSet<>(size);
        // Loaded once before the loop, so checkParamStatus compares every row against the stored
        // copy without reloading it per row.
        Map<Object, DynamicObject> dbCheckItem = getDbCheckItem();
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            long serviceFlowId = rowDataEntity.getDataEntity().getLong("serviceflowid");
            // Ids go into a set so that rows sharing a flow are verified only once in the batch
            // call below.
            serviceFlowIdSet.add(serviceFlowId);
            checkParamStatus(rowDataEntity, dbCheckItem);
            DynamicObjectCollection paramEntry = rowDataEntity.getDataEntity().getDynamicObjectCollection("paramentry");
            for (DynamicObject entry : paramEntry) {
                String values = entry.getString("defaultvalue");
                String datatype = entry.getString("varsign.datatype");
                // Each piece is checked on its own. For example, "1;abc;" with type B yields "1"
                // and "abc", and only "abc" adds an error. A single entry can add several errors,
                // all naming the same seq.
                String[] valuesSplit = values.split(";");
                int seq = entry.getInt("seq");
                for (String value : valuesSplit) {
                    // Empty pieces are skipped, and so is every piece of an entry whose variable
                    // has no data type.
                    if (StringUtil.isEmpty(value) || datatype ==  null) {
                        continue;
                    }
                    // A accepts only true or false, in any case. B must pass the helper's numeric
                    // check, and C its date format check. Any other type code is not validated.
                    switch (datatype) {
                        case "A":
                            if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                                this.addErrorMessage(rowDataEntity, String.format(
                                        ResManager.loadKDString("检查范围变量设置第%s行输入参数默认值错误。", "MigrateCheckItemSaveValidator_0", "imsc-dmw-platform"),
                                        seq));
                            }
                            break;
                        case "B":
                            if (!MigrateUserGuideProjectHelper.isNumeric(value)) {
                                this.addErrorMessage(rowDataEntity, String.format(
                                        ResManager.loadKDString("检查范围变量设置第%s行输入参数默认值格式错误，只能输入数字类型。", "MigrateCheckItemSaveValidator_1", "imsc-dmw-platform"),
                                        seq));
                            }
                            break;
                        case "C":
                            if (!MigrateUserGuideProjectHelper.isDateFormatValid(value)) {
                                this.addErrorMessage(rowDataEntity, String.format(
                                        ResManager.loadKDString("检查范围变量设置第%s行输入参数默认值格式错误，只能按（年/月/日）格式填写。", "MigrateCheckItemSaveValidator_2", "imsc-dmw-platform"),
                                        seq));
                            }
                            break;
                    }
                }
            }
        }
        // The returned map holds only the flow ids that failed, each with the message to show.
        Map<Long, String> errorMsgMap = MigrateCheckItemHelper.verifyServiceFlowDefine(serviceFlowIdSet);

        // A second pass is needed because the messages exist only after the batch call, which
        // needs the ids of all rows.
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            long serviceFlowId = rowDataEntity.getDataEntity().getLong("serviceflowid");
            if (errorMsgMap.containsKey(serviceFlowId)) {
                this.addErrorMessage(rowDataEntity, errorMsgMap.get(serviceFlowId));
            }
        }
    }


    /**
     * The result is keyed by primary key, so checkParamStatus looks rows up by getBillPkId. Rows
     * with no stored copy are simply absent from the map.
     */
    private Map<Object, DynamicObject> getDbCheckItem() {
        List<Object> ids = new ArrayList<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Object pkValue = dataEntity.getDataEntity().getPkValue();
            ids.add(pkValue);
        }
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), getEntityKey());
    }

    /**
     * 检查字段配置状态
     */
    private void checkParamStatus(ExtendedDataEntity rowDataEntity, Map<Object, DynamicObject> dbCheckItem) {
        DynamicObjectCollection paramEntry = rowDataEntity.getDataEntity().getDynamicObjectCollection("paramentry");
        // Without a stored copy there is nothing to compare against, so the status check is
        // skipped.
        DynamicObject dbCheck = dbCheckItem.get(rowDataEntity.getBillPkId());
        if (dbCheck == null) {
            return;
        }
        DynamicObjectCollection dbCheckEntry = dbCheck.getDynamicObjectCollection("paramentry");
        boolean isUpdate = false;
        // A change in count alone counts as adding or removing a variable.
        if (paramEntry.size() != dbCheckEntry.size()) {
            isUpdate = true;
        }
        // 是否有新增或删除
        Set<Object> varsigns = paramEntry.stream()
                .map(n -> n.getDynamicObject("varsign").getPkValue())
                .collect(Collectors.toSet());
        // With equal counts, a stored variable missing from the new set means one was swapped. For
        // example, stored {v1,v2} against new {v1,v3} flags v2.
        for (DynamicObject dbCheckE : dbCheckEntry) {
            Object dbVarsign = dbCheckE.getDynamicObject("varsign").getPkValue();
            if (!varsigns.contains(dbVarsign)) {
                isUpdate = true;
            }
        }
        // Edits that keep the same set of variables, such as new default values, are not
        // restricted by project status.
        if (!isUpdate) {
            return;
        }
        // The query finds projects whose check parameter entry references this item and has a
        // status in checkStatus.
        QFilter qFilter = new QFilter("checkparamentry.checkitemvar", "=", rowDataEntity.getBillPkId());
        List<String> strings = Arrays.asList(checkStatus);
        qFilter.and("checkparamentry.checkstatusvar", "in", strings);
        // the projects of the item's source system: dmw_migratecheckitem_nc -> dmw_migrateproject_nc
        DynamicObjectCollection query = QueryServiceHelper.query(getEntityKey().replace("migratecheckitem", "migrateproject"),
                "id,number,name", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            // Each blocking project adds its own error, labelled as name(number).
            for (DynamicObject dobj : query) {
                String number = dobj.getString("number");
                String name = dobj.getString("name");
                String param = name + "(" + number + ")";
                this.addErrorMessage(rowDataEntity, String.format(
                        ResManager.loadKDString("迁移导航%s存在未检查，检查中，检查失败的检查项，不允许增减检查范围变量参数设置。",
                                "MigrateCheckItemSaveValidator_3", "imsc-dmw-platform"),
                        param));
            }
        }

    }
}
