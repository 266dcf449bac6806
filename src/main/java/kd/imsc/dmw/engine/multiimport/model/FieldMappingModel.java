package kd.imsc.dmw.engine.multiimport.model;

/**
 * 导入对象的标准字段：标识、名称及是否必录
 */
public class FieldMappingModel {

    private String stdFieldId;

    private String stdFieldName;

    private boolean must;

    public FieldMappingModel() {
    }

    public FieldMappingModel(String stdFieldId, String stdFieldName, boolean must) {
        this.stdFieldId = stdFieldId;
        this.stdFieldName = stdFieldName;
        this.must = must;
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

    public boolean isMust() {
        return must;
    }

    public void setMust(boolean must) {
        this.must = must;
    }
}
