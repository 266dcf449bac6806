// Stand-in for the host platform's DeleteServiceHelper: the entity's delete operation on stored objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;

public class DeleteServiceHelper {
    public static OperationResult deleteOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        return Operations.run(operationKey, entityNumber, ids, option);
    }
}
