// Stand-in for the host platform's DeleteServiceHelper: runs an entity's delete operation on objects by id.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

public class DeleteServiceHelper {
    public static OperationResult deleteOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
    }
}
