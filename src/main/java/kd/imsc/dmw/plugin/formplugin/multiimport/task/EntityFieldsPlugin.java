/*
 * Fills a selectable list with the fields of the form passed as entity_number and pre-ticks those
 * named in entity_fields. On OK it sends the ticked field ids back to the opener as one
 * comma-joined string and closes.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.FieldMappingModel;
import kd.imsc.dmw.helper.TemplateMappingHelper;

/**
 * 替换主键字段选择页面（dmw_entity_fields）：列出导入对象（entity_number）的字段，已选字段（entity_fields，
 * 如“,a,b,”）预先勾选，确定时把勾选的字段标识（如“a,b”）返回父页面
 */
public class EntityFieldsPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formId = this.getView().getFormShowParameter().getCustomParam("entity_number");
        String selected = this.getView().getFormShowParameter().getCustomParam("entity_fields");
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY);
        for (FieldMappingModel field : TemplateMappingHelper.getFormFieldsMapping(formId)) {
            DynamicObject row = rows.addNew();
            row.set("fieldid", field.getStdFieldId());
            row.set("fieldname", field.getStdFieldName());
            // Ids are matched with a comma on each side, so the parameter must carry a leading and
            // a trailing comma. With ",a,b," field b is ticked, but field ab is not, since ",ab,"
            // is not in the string. An empty parameter ticks nothing.
            row.set("selected", StringUtils.isNotEmpty(selected) && selected.contains("," + field.getStdFieldId() + ","));
        }
        // Rows are added straight to the entry collection, so the entry is refreshed to show them.
        this.getView().updateView(ENTRY);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        if (BTN_OK.equals(((Control) e.getSource()).getKey())) {
            List<String> fieldIds = new ArrayList<>();
            for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
                if (row.getBoolean("selected")) {
                    fieldIds.add(row.getString("fieldid"));
                }
            }
            // Ticked ids are joined without the outer commas, so a and b give "a,b". With nothing
            // ticked, an empty string is returned.
            this.getView().returnDataToParent(String.join(",", fieldIds));
            this.getView().close();
        }
    }
}
