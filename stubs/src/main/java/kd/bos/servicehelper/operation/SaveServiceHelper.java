// Stand-in for the host platform's SaveServiceHelper: writes objects to the stand-in's ORM store
// (new ids for new objects and entry rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Host.start();
        return Store.save(dataEntities);
    }

    /** Runs the entity's save operation (provisional, engine). */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities) {
        return saveOperate(entityNumber, dataEntities, null);
    }

    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities,
            kd.bos.dataentity.OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }
}
