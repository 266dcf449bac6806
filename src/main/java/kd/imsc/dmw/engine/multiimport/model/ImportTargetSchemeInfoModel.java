/*
 * Ties one import target's form id and name to its mapping DynamicObject in final fields. The
 * object is kept by reference, so later edits to it show through getMappingObj.
 */
package kd.imsc.dmw.engine.multiimport.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入对象及其字段映射（方案向导中一个映射页面的数据）
 */
public class ImportTargetSchemeInfoModel {

    private final String formId;

    private final String formName;

    private final DynamicObject mappingObj;

    public ImportTargetSchemeInfoModel(String formId, String formName, DynamicObject mappingObj) {
        this.formId = formId;
        this.formName = formName;
        this.mappingObj = mappingObj;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public DynamicObject getMappingObj() {
        return mappingObj;
    }
}
