// Stand-in for the host platform's DynamicObject: a map of property name -> value with its type (the <ref>_id of
// an empty reference field is 0, as the platform's).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {
    /** Loads a referenced object (entity number, id); set by the stand-in's store. */
    public static BiFunction<String, Object, DynamicObject> refLoader;

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name)
                || type.getEntryType(name) != null;
    }

    /** The field's value; a field that holds none reads as its type's default (see standin.Layouts "types"). */
    public Object get(String name) {
        // This stub reads a name that is neither a stored value nor a property of the type as
        // null. The platform's DynamicObject raises an error for a property that its entity type
        // does not define.
        Object v = value(name);
        Object p = v == null ? type.getProperties().get(name) : null;
        return p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getDefaultValue() : v;
    }

    private Object value(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (!(v instanceof DynamicObject) && v != null && !(v instanceof DynamicObjectCollection)
                    && type.getRefEntity(name) != null && refLoader != null) {
                DynamicObject ref = refLoader.apply(type.getRefEntity(name), v);
                if (ref != null) {
                    values.put(name, ref);
                    return ref;
                }
            }
            return v;
        }
        if (type.getEntryType(name) != null) {
            return getDynamicObjectCollection(name);
        }
        if (values.get(name + "_id") != null && type.getRefEntity(name) != null && refLoader != null) {
            // A reference set by its id (name_id) reads as the referenced object.
            return refLoader.apply(type.getRefEntity(name), values.get(name + "_id"));
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            Object v = values.get(base);
            if (v == null && type.getRefEntity(base) != null) {
                return 0L;
            }
            if (values.containsKey(base)) {
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty prop) {
        return get(prop.getName());
    }

    /**
     * This stub accepts any name and adds it to the type as a plain property. The platform's
     * DynamicObject raises an error when asked to set a property that its entity type does not
     * define.
     */
    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        type.registerProperty(name);
    }

    public void set(kd.bos.dataentity.metadata.IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Integer getInteger(String name) {
        return getInt(name);
    }

    public boolean getBoolean(String name) {
        return standin.Values.bool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date || v == null) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return java.sql.Timestamp.valueOf(v.toString().length() == 10 ? v + " 00:00:00" : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType entryType = type.getOrCreateEntryType(name);
        // A multi-select basedata field is an entry whose rows refer to the picked objects (fbasedataid).
        DynamicObjectCollection coll = entryType.getRefEntity("fbasedataid") != null
                ? new MulBasedataDynamicObjectCollection(entryType, this) : new DynamicObjectCollection(entryType, this);
        if (v instanceof Iterable) {
            for (Object o : (Iterable<?>) v) {
                if (o instanceof DynamicObject) {
                    coll.add((DynamicObject) o);
                }
            }
        }
        values.put(name, coll);
        return coll;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public Object getPkValue() {
        return values.get(type.getPrimaryKeyName());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** Stand-in for the platform's entity state: whether the object was loaded from storage. */
    public static class DataEntityState {
        private boolean fromDatabase;

        public boolean getFromDatabase() {
            return fromDatabase;
        }

        public void setFromDatabase(boolean fromDatabase) {
            this.fromDatabase = fromDatabase;
        }
    }
}
