// Stand-in for the host platform's FormConfig: a form's entity and list form.
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;
    private final String listFormId;

    public FormConfig(String entityTypeId, String listFormId) {
        this.entityTypeId = entityTypeId;
        this.listFormId = listFormId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getListFormId() {
        return listFormId;
    }
}
