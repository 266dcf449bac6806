// Stand-in for the host platform's ParameterWriter: sets values of a form's bill parameters (bos_billparameter).
package kd.bos.param;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ParameterWriter {
    public static void saveBillParameter(String formId, Map<String, Object> values) {
        DynamicObject param = ParameterReader.getBillParameter(formId);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            param.set(e.getKey(), e.getValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {param});
    }
}
