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

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }
}
