// Stand-in for the host platform's DynamicObjectCollection: a list of objects of one item type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;
    private DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType == null ? new DynamicObjectType("dynamicobject") : itemType;
        this.parent = parent instanceof DynamicObject ? (DynamicObject) parent : null;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> items) {
        this(itemType, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject obj = new DynamicObject(itemType);
        add(obj);
        return obj;
    }

    @Override
    public DynamicObject[] toArray() {
        return super.toArray(new DynamicObject[0]);
    }

    @Override
    public boolean add(DynamicObject obj) {
        if (obj != null && parent != null) {
            obj.setParent(parent);
        }
        return super.add(obj);
    }
}
