// Stand-in for the host platform's BusinessDataServiceHelper: loads objects from the stand-in's ORM store
// (whole objects: the selected fields are a subset of what comes back).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        Host.start();
        return Store.newObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        Host.start();
        return Store.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Host.start();
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        Host.start();
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        Host.start();
        List<DynamicObject> found = Store.load(entityName, filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    /**
     * This stub has no cache, unlike the platform's cached loads: every call reads the store
     * directly, so an object saved a moment earlier is seen at once.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /**
     * In this stub there is no cache: each call builds a fresh map from the store.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(load(pks, standin.Layouts.entityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(load(pks, type));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /**
     * Fills the references of objects whose reference fields hold only ids (field or field_id): each
     * field whose type names the referenced entity gets the stored object.
     */
    public static void loadRefence(Object[] objs, DynamicObjectType type) {
        Host.start();
        for (Object o : objs) {
            if (o instanceof DynamicObject) {
                fillRefs((DynamicObject) o);
            }
        }
    }

    private static void fillRefs(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, String> ref : type.getRefs().entrySet()) {
            Object id = obj.getValues().get(ref.getKey());
            if (id == null || id instanceof DynamicObject) {
                id = obj.getValues().get(ref.getKey() + "_id");
            }
            if (id != null && !(id instanceof DynamicObject)) {
                DynamicObject target = Store.get(ref.getValue(), id);
                if (target != null) {
                    obj.set(ref.getKey(), target);
                }
            }
        }
        for (Object v : obj.getValues().values().toArray()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    fillRefs(row);
                }
            }
        }
    }
}
