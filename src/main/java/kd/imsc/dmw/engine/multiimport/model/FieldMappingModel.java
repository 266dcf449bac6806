/*
 * Pairs a standard field's identifier with its display name for one entry of a field mapping. The
 * empty constructor and setters allow bean-style filling, while the two-argument constructor sets
 * both at once.
 */
package kd.imsc.dmw.engine.multiimport.model;

/**
 * 导入对象的标准字段：标识及名称
 */
public class FieldMappingModel {

    private String stdFieldId;

    private String stdFieldName;

    public FieldMappingModel() {
    }

    public FieldMappingModel(String stdFieldId, String stdFieldName) {
        this.stdFieldId = stdFieldId;
        this.stdFieldName = stdFieldName;
    }

    public String getStdFieldId() {
        return stdFieldId;
    }

    public void setStdFieldId(String stdFieldId) {
        this.stdFieldId = stdFieldId;
    }

    public String getStdFieldName() {
        return stdFieldName;
    }

    public void setStdFieldName(String stdFieldName) {
        this.stdFieldName = stdFieldName;
    }
}
