// Stand-in for the host platform's ParameterReader: a form's bill parameters are the stored
// bos_billparameter object whose formid is the form (an empty one when there is none).
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParameterReader {
    static final String ENTITY = "bos_billparameter";

    public static DynamicObject getBillParameter(String formId) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle(ENTITY, "id", new QFilter("formid", "=", formId).toArray());
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            param.set("formid", formId);
        }
        return param;
    }
}
