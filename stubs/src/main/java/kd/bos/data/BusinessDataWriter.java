// Stand-in for the host platform's BusinessDataWriter: saves objects to the ORM store; returns them.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class BusinessDataWriter {
    /**
     * The type argument is ignored in this stub, unlike the platform's writer, which saves by it.
     */
    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        Store.save(objs);
        return objs;
    }
}
