// Stand-in for the host platform's SaveServiceHelper: writes objects to the stand-in's ORM store
// (new ids for new objects and entry rows); saveOperate runs the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Host;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Host.start();
        return Store.save(dataEntities);
    }

    /** Writes the objects that are stored (an update does not bring back a deleted object). */
    public static void update(DynamicObject[] dataEntities) {
        save(java.util.Arrays.stream(dataEntities).filter(o -> o.getPkValue() == null
                || Store.get(o.getDynamicObjectType().getName(), o.getPkValue()) != null).toArray(DynamicObject[]::new));
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }

    /** The entity's save operation (its plug-ins and validators), as OperationServiceHelper runs it. */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities,
                option == null ? OperateOption.create() : option);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities) {
        return saveOperate(entityNumber, dataEntities, OperateOption.create());
    }
}
