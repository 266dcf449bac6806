// Stand-in for the host platform's MainEntityType: the header type of a form's entity.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The header and every entry type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        for (Map.Entry<String, DynamicObjectType> e : type.getEntryTypes().entrySet()) {
            all.put(e.getKey(), (EntityType) e.getValue());
            collect(e.getValue(), all);
        }
    }
}
