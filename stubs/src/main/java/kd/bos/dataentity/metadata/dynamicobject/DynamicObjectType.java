// Stand-in for the host platform's DynamicObjectType: entity number, table alias, properties,
// entry types and reference fields, taken from the form layout (see standin.Layouts).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private String name;
    private String alias;
    private String primaryKeyName = "id";
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
    private Map<String, String> refs = new LinkedHashMap<>();
    private DynamicObjectType parent;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExtendName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** Adds a plain property of this name unless the type has one. */
    public void registerProperty(String propName) {
        if (propName != null && !properties.containsKey(propName) && !entryTypes.containsKey(propName)) {
            DynamicSimpleProperty p = new DynamicSimpleProperty(propName);
            p.setParent(this);
            properties.add(p);
        }
    }

    public void registerSimpleProperty(DynamicProperty prop) {
        properties.removeIf(p -> p.getName().equals(prop.getName()));
        prop.setParent(this);
        properties.add(prop);
    }

    /** A new, empty object of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    public DynamicObjectType getEntryType(String entryName) {
        return entryTypes.get(entryName);
    }

    /** Adds an entry of this name with its table alias; the property that holds it comes with it. */
    public DynamicObjectType addEntry(String entryName, String tableAlias) {
        DynamicObjectType entry = entryTypes.get(entryName);
        if (entry == null) {
            entry = new kd.bos.entity.EntryType(entryName);
            entry.setParent(this);
            entryTypes.put(entryName, entry);
            properties.removeIf(p -> p.getName().equals(entryName));
            DynamicCollectionProperty prop = new kd.bos.entity.property.EntryProp(entryName, entry);
            prop.setAlias(tableAlias);
            prop.setParent(this);
            properties.add(prop);
        }
        if (tableAlias != null) {
            entry.setAlias(tableAlias);
        }
        return entry;
    }

    public DynamicObjectType getOrCreateEntryType(String entryName) {
        DynamicObjectType entry = entryTypes.get(entryName);
        return entry != null ? entry : addEntry(entryName, null);
    }

    public Map<String, String> getRefs() {
        return refs;
    }

    /** The entity number a reference field points at, or null. */
    public String getRefEntity(String field) {
        return refs.get(field);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (!(p instanceof DynamicCollectionProperty)) {
                all.put(p.getName(), p);
            }
        }
        for (DynamicObjectType entry : entryTypes.values()) {
            all.putAll(entry.getAllFields());
        }
        return all;
    }

    public IDataEntityProperty findProperty(String propName) {
        IDataEntityProperty p = properties.get(propName);
        if (p != null) {
            return p;
        }
        for (DynamicObjectType entry : entryTypes.values()) {
            p = entry.findProperty(propName);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new DataEntityPropertyCollection();
            copy.properties.addAll(properties);
            copy.entryTypes = new LinkedHashMap<>();
            for (Map.Entry<String, DynamicObjectType> e : entryTypes.entrySet()) {
                DynamicObjectType entryCopy = (DynamicObjectType) e.getValue().clone();
                entryCopy.setParent(copy);
                copy.entryTypes.put(e.getKey(), entryCopy);
            }
            copy.refs = new LinkedHashMap<>(refs);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
