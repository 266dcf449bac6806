/*
 * Fills the mapping page when it is created and refills its entry whenever the chosen sheet
 * changes. afterCreateNewData reads three custom parameters and caches the template info under
 * t_info. It then sets the target form, import way and key fields, picks a sheet, and calls
 * fillRows. fillRows rebuilds the entry from that sheet's cached columns, taking standard fields
 * from a saved mapping or by matching column names. The cache key mulsheets remembers the last
 * sheet loaded, so setting the same value again does not wipe the user's mappings.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.ExcelFieldInfoModel;
import kd.imsc.dmw.engine.multiimport.model.FieldMappingModel;
import kd.imsc.dmw.engine.multiimport.model.ImportTemplateReadInfoModel;
import kd.imsc.dmw.engine.multiimport.model.ViewSchemeMappingInfoModel;
import kd.imsc.dmw.helper.TemplateMappingHelper;

/**
 * 方案向导中一个导入对象的字段映射页面（dmw_schemefieldmapping）：数据页签（mulsheets）、导入方式、替换主键字段，
 * 分录为该页签首行的列（excelfield、must）及其映射的标准字段（stdfield）。
 * 已有映射（imp_m_info）时按其填写，否则页签取与导入对象名称/编码/实体编码同名的页签（没有时取第一个），
 * 标准字段取标识或名称与列名相同的字段
 */
public class SchemeFieldMappingPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    private static final String TEMPLATE_CACHE = "t_info";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        DynamicObject target = showParameter.getCustomParam("import_target");
        ImportTemplateReadInfoModel info = toModel(showParameter.getCustomParam("import_t_info"), ImportTemplateReadInfoModel.class);
        ViewSchemeMappingInfoModel mapping = toModel(showParameter.getCustomParam("imp_m_info"), ViewSchemeMappingInfoModel.class);
        // Without a target or any sheet names the page stays blank; mapping may still be null,
        // which means a fresh scheme.
        if (target == null || info == null || info.getSheetNameList() == null || info.getSheetNameList().isEmpty()) {
            return;
        }
        // fillRows reads this back with JSON.parseObject, so the model's toString must produce
        // JSON.
        this.getPageCache().put(TEMPLATE_CACHE, info.toString());
        // Saved mapping values take priority over the import target's defaults, and import way
        // falls back to new when both are empty.
        String importWay = mapping != null ? mapping.getImportWay() : target.getString("importway");
        this.getModel().setValue("target_formid", target.getString("target_formid"));
        this.getModel().setValue("importway", StringUtils.isEmpty(importWay) ? "new" : importWay);
        this.getModel().setValue("keyfields", mapping != null ? mapping.getKeyFields() : target.getString("mulreplacefield"));
        // With no saved mapping, the first sheet named like the target's name, number or
        // target_formid wins, otherwise the first sheet.
        String sheet = mapping != null ? mapping.getMulSheets() : info.getSheetNameList().stream()
                .filter(s -> s.equals(target.getString("name")) || s.equals(target.getString("number"))
                        || s.equals(target.getString("target_formid")))
                .findFirst().orElse(info.getSheetNameList().get(0));
        // The cache is written before setValue, so a propertyChanged fired by setValue sees the
        // same sheet and does not refill the entry without the saved mapping.
        this.getPageCache().put("mulsheets", sheet);
        this.getModel().setValue("mulsheets", sheet);
        this.fillRows(sheet, mapping == null ? null : mapping.getFieldMappingValue());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("mulsheets".equals(e.getProperty().getName())) {
            String sheet = (String) e.getChangeSet()[0].getNewValue();
            // Only a real change refills the entry, and the new sheet's rows are matched
            // automatically, discarding any earlier mappings.
            if (sheet != null && !sheet.equals(this.getPageCache().get("mulsheets"))) {
                this.getPageCache().put("mulsheets", sheet);
                this.fillRows(sheet, null);
            }
        }
    }

    private void fillRows(String sheet, Map<String, String> fieldMapping) {
        ImportTemplateReadInfoModel info = JSON.parseObject(this.getPageCache().get(TEMPLATE_CACHE), ImportTemplateReadInfoModel.class);
        // A sheet missing from the cached template leaves the entry empty.
        List<ExcelFieldInfoModel> columns = info == null ? null : info.getSheetTemplateMap().get(sheet);
        List<FieldMappingModel> stdFields = TemplateMappingHelper.getFormFieldsMapping((String) this.getModel().getValue("target_formid"));
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY);
        rows.clear();
        if (columns != null) {
            for (ExcelFieldInfoModel column : columns) {
                DynamicObject row = rows.addNew();
                row.set("excelfield", column.getName());
                row.set("must", column.isMust());
                // A saved mapping is used as-is, so a column absent from it gets no field.
                // Otherwise the first field whose id or display name equals the column name is
                // chosen, so a column titled either "number" or with number's display name maps to
                // the same field.
                row.set("stdfield", fieldMapping != null ? fieldMapping.get(column.getName()) : stdFields.stream()
                        .filter(f -> column.getName().equals(f.getStdFieldId()) || column.getName().equals(f.getStdFieldName()))
                        .map(FieldMappingModel::getStdFieldId).findFirst().orElse(null));
            }
        }
        this.getView().updateView(ENTRY);
    }

    /**
     * 自定义参数可能是对象本身，也可能是序列化后的JSON
     */
    private static <T> T toModel(Object value, Class<T> clazz) {
        // A model instance is used directly and a string is parsed as JSON; any other object, such
        // as a map, is serialised first and then parsed into the class.
        if (value == null || clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        return JSON.parseObject(value instanceof String ? (String) value : JSON.toJSONString(value), clazz);
    }
}
