// Stand-in for the host platform's GroupProp: the basedata property a tree list groups by.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;

public class GroupProp extends DynamicSimpleProperty {
    private BasedataEntityType entityType;

    public GroupProp(String name, BasedataEntityType entityType) {
        super(name);
        this.entityType = entityType;
    }

    public BasedataEntityType getEntityType() {
        return entityType;
    }
}
