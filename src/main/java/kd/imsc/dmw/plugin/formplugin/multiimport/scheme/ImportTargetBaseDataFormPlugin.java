/*
 * Edits an import target by offering the target form's fields as choices for the "mulreplacefield"
 * combo, built from the form's field mapping. The combo is visible only while the import way is
 * something other than "new". Opening is cancelled when there is no parent form, so the page only
 * opens as a child of another form. Changing "entitymeta" clears the chosen field and rebuilds the
 * choices, and changing "importway" to "new" or to empty clears and hides it.
 */
package kd.imsc.dmw.plugin.formplugin.multiimport.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.multiimport.model.FieldMappingModel;
import kd.imsc.dmw.helper.TemplateMappingHelper;

/**
 * @description: 多类型引入方案编辑插件
 */
public class ImportTargetBaseDataFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ImportTargetBaseDataFormPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentFormId = e.getFormShowParameter().getParentFormId();
        // With no parent form id the open is cancelled, so this page cannot be opened on its own.
        if (StringUtils.isEmpty(parentFormId)) {
            e.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initKeyFieldComboItems();
        //目标更新方式不为新增时，设置标准字段可见
        getView().setVisible(!"new".equals(getModel().getValue("importway")),"mulreplacefield");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        logger.info("propertyChanged {}", fieldName);
        // 变更的数据集
        ChangeData[] changeSet = e.getChangeSet();
        // An event with no change entries is ignored, and this check guards the changeSet[0]
        // access below.
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        if ("entitymeta".equals(fieldName)) {
            // 清除主键值
            clearKeyFieldValue();
            // 初始化主键下拉项
            initKeyFieldComboItems();
            return;
        }
        if ("importway".equals(fieldName)) {
            String newValue = (String) changeData.getNewValue();
            // Treats an empty import way the same as "new", so both hide the combo.
            if ("new".equals(newValue) || kd.bos.dataentity.utils.StringUtils.isEmpty(newValue)) {
                // 清空标准字段值
                clearKeyFieldValue();
                //设置标准字段不可见
                getView().setVisible(Boolean.FALSE, "mulreplacefield");
            } else {
                //设置标准字段可见
                getView().setVisible(Boolean.TRUE, "mulreplacefield");
            }
        }
    }

    /**
     * @description:初始化下拉字段值
     */
    private void initKeyFieldComboItems() {
        // The choices are built from "target_formid", not from "entitymeta" itself.
        String formId = (String) getModel().getValue("target_formid");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(formId)) {
            ((ComboEdit)this.getControl("mulreplacefield")).setComboItems(null);
            return;
        }
        List<FieldMappingModel> fieldList = TemplateMappingHelper.getFormFieldsMapping(formId);
        if (CollectionUtils.isEmpty(fieldList)) {
            ((ComboEdit)this.getControl("mulreplacefield")).setComboItems(null);
            return;
        }
        // Each mapped field becomes one combo item labelled with its standard field name and
        // valued by its standard field id.
        List<ComboItem> itemList = fieldList.stream()
                .map(fieldModel -> new ComboItem(new LocaleString(fieldModel.getStdFieldName()), fieldModel.getStdFieldId()))
                .collect(Collectors.toList());
        ((ComboEdit)this.getControl("mulreplacefield")).setComboItems(itemList);
    }

    private void clearKeyFieldValue() {
        this.getModel().setValue("mulreplacefield", null);
    }
}
