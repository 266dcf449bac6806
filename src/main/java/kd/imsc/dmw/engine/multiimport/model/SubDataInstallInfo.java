/*
 * Mutable bean describing how one target's data package is installed: which form receives the
 * data, its name and code, the import mode, the key fields used when rows are replaced, and the
 * URL of the data file. Every field starts null and is filled through setters without checks, so
 * any value may still be null when read.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 子数据包安装信息：导入对象、导入方式、替换主键字段及数据文件
 */
public class SubDataInstallInfo {

    private String formId;

    private String name;

    private String code;

    private String dataImportType;

    private String keyFields;

    private String fileUrl;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDataImportType() {
        return dataImportType;
    }

    public void setDataImportType(String dataImportType) {
        this.dataImportType = dataImportType;
    }

    public String getKeyFields() {
        return keyFields;
    }

    public void setKeyFields(String keyFields) {
        this.keyFields = keyFields;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
