// Stand-in for the host platform's SaveServiceHelper: writes objects to the stand-in's ORM store
// (new ids for new objects and entry rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import standin.Host;
import standin.Operations;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Host.start();
        return Store.save(dataEntities);
    }

    /** The entity's save operation (its op plug-ins and validators) on the objects. */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.run("save", entityNumber, dataEntities, option);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }
}
