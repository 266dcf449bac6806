/*
 * A base bill plugin with helpers shared by scheme edit plugins that work on the entryentity
 * entry.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imsc.dmw.helper.TemplateMappingHelper;
import kd.imsc.dmw.utils.DynamicObjectUtils;

/**
 * 按导入方案生成分录的单据插件基类：分录为导入对象（billentity），替换主键字段（replacekeyfield）的名称显示在replacekeyword
 */
public class MultiImpBaseSchemeTplEdit extends AbstractBillPlugIn {

    protected static final String ENTRY_ENTITY = "entryentity";

    /**
     * 分录当前行，没有当前行时为null
     */
    protected DynamicObject getCurrentRowEntry() {
        // A negative index means no row is selected.
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        return row < 0 ? null : this.getModel().getEntryRowEntity(ENTRY_ENTITY, row);
    }

    /**
     * 按分录的替换主键字段标识设置其名称
     */
    protected void setEntryObjectPropName(DynamicObject entry) {
        String formId = DynamicObjectUtils.getDynamicObjectStringValue(entry, "billentity", "target_formid");
        // Names are resolved on the form given by billentity's target_formid: ",number,name,"
        // becomes their display names joined by commas, and unknown ids stay as written.
        entry.set("replacekeyword", TemplateMappingHelper.getFieldNames(formId, entry.getString("replacekeyfield")));
    }

    protected String getStringValue(String key) {
        // An unset value returns null rather than the text "null".
        Object value = this.getModel().getValue(key);
        return value == null ? null : value.toString();
    }
}
