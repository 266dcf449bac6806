/*
 * Holds what a scheme stores for one import target: which sheet supplies its data, the import
 * mode, the key fields for replacement, and how standard fields map to Excel columns. It is a
 * plain bean without checks, so each value is whatever the caller set and null by default.
 */
package kd.imsc.dmw.engine.multiimport.model;

import java.util.Map;

/**
 * 方案中一个导入对象的映射信息：数据页签、导入方式、替换主键字段及字段映射
 */
public class ViewSchemeMappingInfoModel {

    private String mulSheets;

    private String sheetReleValue;

    private String importWay;

    private String keyFields;

    /**
     * key：标准字段标识，value：Excel列名
     */
    private Map<String, String> fieldMappingValue;

    private Map<String, Map<String, String>> formulaDescMap;

    public String getMulSheets() {
        return mulSheets;
    }

    public void setMulSheets(String mulSheets) {
        this.mulSheets = mulSheets;
    }

    public String getSheetReleValue() {
        return sheetReleValue;
    }

    public void setSheetReleValue(String sheetReleValue) {
        this.sheetReleValue = sheetReleValue;
    }

    public String getImportWay() {
        return importWay;
    }

    public void setImportWay(String importWay) {
        this.importWay = importWay;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    public Map<String, String> getFieldMappingValue() {
        return fieldMappingValue;
    }

    public void setFieldMappingValue(Map<String, String> fieldMappingValue) {
        this.fieldMappingValue = fieldMappingValue;
    }

    public Map<String, Map<String, String>> getFormulaDescMap() {
        return formulaDescMap;
    }

    public void setFormulaDescMap(Map<String, Map<String, String>> formulaDescMap) {
        this.formulaDescMap = formulaDescMap;
    }
}
