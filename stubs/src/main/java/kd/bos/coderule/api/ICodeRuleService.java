// Stand-in for the host platform's code rule service: the next number for a new object of a form.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
