// Stand-in for the host platform's FormMetadataCache: a form's config from its layout.
package kd.bos.form;

import standin.Layouts;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(Layouts.entityOf(formId), "bos_list");
    }

    public static FormConfig getListFormConfig(String formId) {
        return getFormConfig(formId);
    }
}
