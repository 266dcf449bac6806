// The stand-in's form data model: the object an open form edits (new, or a copy of a stored one),
// its entry rows and their current rows; setValue fires propertyChanged on the form's plug-ins, and
// deleteEntryRows beforeDeleteRow (a cancel keeps the rows).
// A field belongs to the entry whose layout lists it ("entries": {name: {"fields": [...]}}). A JSON value
// is held as its text; a multi-reference field (an entry of fbasedataid rows) may be set by ids. A text
// field keeps text; the layout may type other fields ("types": {field: "int" | "date"}: text converted).
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.form.FormView;

public class Model implements IDataModel {
    private final FormView view;
    private MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean changed;
    private final java.util.Set<String> changedKeys = new java.util.LinkedHashSet<>();
    private int init;

    public Model(FormView view, MainEntityType type) {
        this.view = view;
        setDataEntityType(type);
    }

    /** New data: the layout's "defaults" ({field: value}, whole numbers as long; an entry's for its new
     *  rows); a new bill or base data (an entity with a table) has id 0 until it is saved. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
        if (type.getAlias() != null) {
            data.set("id", 0L);
        }
        defaults(data, view.getLayout());
    }

    /** Sets the layout's defaults of the fields the object does not hold. */
    private static void defaults(DynamicObject obj, com.alibaba.fastjson.JSONObject layout) {
        com.alibaba.fastjson.JSONObject defaults = layout == null ? null : layout.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((k, v) -> {
                if (!obj.getValues().containsKey(k)) {
                    obj.set(k, v instanceof Integer ? Long.valueOf((Integer) v) : v);
                }
            });
        }
    }

    /** Loaded data; a field it does not hold has its default, as a stored field always has a value. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        defaults(data, view.getLayout());
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, which always returns the same object with
     * its entry rows, unlike the platform's model, where only getDataEntity(true) is sure to
     * include entry data.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.findProperty(key);
        return p != null ? p : new DynamicSimpleProperty(key);
    }

    /** The entity a reference field of the header or of an entry refers to (a multi-reference field's fbasedataid), or null. */
    public String refEntity(String key) {
        IDataEntityProperty p = getProperty(key);
        if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            return ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getRefEntity("fbasedataid");
        }
        DynamicObjectType owner = p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty
                ? ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) p).getParent() : null;
        return (owner != null ? owner : type).getRefEntity(key);
    }

    /** The entry a field belongs to, or null for a header field. */
    public String entryOf(String key) {
        return type.getProperties().containsKey(key) ? null : entryOf(type, key);
    }

    private static String entryOf(DynamicObjectType t, String key) {
        for (Map.Entry<String, DynamicObjectType> e : t.getEntryTypes().entrySet()) {
            if (e.getValue().getProperties().containsKey(key)) {
                return e.getKey();
            }
            String inner = entryOf(e.getValue(), key);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        return getEntryRowEntity(entry, row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject obj = target(key, row);
        Object value = obj == null ? null : obj.get(key);
        return value == null && obj != null && isLocale(key) ? new kd.bos.dataentity.entity.OrmLocaleValue() : value;
    }

    /** A multi-language field (the layout's "locales"): its value is an OrmLocaleValue, also when set from a text. */
    private boolean isLocale(String key) {
        com.alibaba.fastjson.JSONArray locales = view.getLayout() == null ? null : view.getLayout().getJSONArray("locales");
        return locales != null && locales.contains(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject obj = target(key, row);
        if (obj == null) {
            throw new IllegalArgumentException("no row " + row + " for field " + key);
        }
        if (value instanceof com.alibaba.fastjson.JSON) {
            value = value.toString();
        }
        DynamicObjectType entry = obj.getDynamicObjectType().getEntryType(key);
        if (entry != null && value != null && !(value instanceof DynamicObjectCollection)) {
            value = multiRef(obj, entry, value);
        }
        value = typed(key, value);
        Object old = obj.get(key);
        if (value instanceof String && isLocale(key)) {
            value = new kd.bos.dataentity.entity.OrmLocaleValue((String) value);
        }
        if (Objects.equals(old, value) || old instanceof DynamicObject && !(value instanceof DynamicObject)
                && value != null && Values.equal(((DynamicObject) old).getPkValue(), Values.key(value))) {
            return;
        }
        obj.set(key, value);
        if (init == 0) {
            changed = true;
            changedKeys.add(key);
            int rowIndex = entryOf(key) == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entryOf(key)) : row);
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key),
                    new ChangeData[]{new ChangeData(rowIndex, obj, old, obj.get(key))});
            view.fire(p -> {
                if (p instanceof IDataModelChangeListener) {
                    ((IDataModelChangeListener) p).propertyChanged(args);
                }
            });
        }
    }

    private Object typed(String key, Object value) {
        if ((getProperty(key) instanceof kd.bos.entity.property.TextProp || getProperty(key) instanceof kd.bos.entity.property.ComboProp)
                && value != null) {
            return value.toString();
        }
        com.alibaba.fastjson.JSONObject types = view.getLayout() == null ? null : view.getLayout().getJSONObject("types");
        String type = types == null || !(value instanceof String) ? null : types.getString(key);
        if ("int".equals(type)) {
            return ((String) value).isEmpty() ? null : Integer.valueOf((String) value);
        }
        return "date".equals(type) ? Values.date(value) : value;
    }

    /** A multi-reference field set by ids (comma-separated text, array or collection): one row each. */
    private static DynamicObjectCollection multiRef(DynamicObject obj, DynamicObjectType entry, Object ids) {
        DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(entry, obj);
        Iterable<?> list = ids instanceof Iterable ? (Iterable<?>) ids : ids instanceof Object[]
                ? java.util.Arrays.asList((Object[]) ids) : java.util.Arrays.asList(ids.toString().split(","));
        for (Object id : list) {
            if (!"".equals(id.toString().trim())) {
                rows.addNew().set("fbasedataid", id instanceof String ? Values.key(((String) id).trim()) : id);
            }
        }
        return rows;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        Integer row = currentRows.get(entryKey);
        return row != null && row < size ? row : (size > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        Object entry = view.getLayout() == null || view.getLayout().getJSONObject("entries") == null ? null
                : view.getLayout().getJSONObject("entries").get(entryKey);
        defaults(row, entry instanceof com.alibaba.fastjson.JSONObject ? (com.alibaba.fastjson.JSONObject) entry : null);
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(
                new kd.bos.entity.property.EntryProp(entryKey, coll.getDynamicObjectType()), rows);
        view.fire(p -> {
            if (p instanceof IDataModelChangeListener) {
                ((IDataModelChangeListener) p).beforeDeleteRow(before);
            }
        });
        if (before.isCancel()) {
            return;
        }
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] < coll.size()) {
                coll.remove(sorted[i]);
            }
        }
    }

    /**
     * This stub has an empty body, so nothing is written to a page cache. The model's data lives
     * only in this object, unlike the platform's model, which writes its data to the form's cache
     * here.
     */
    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changedKeys.clear();
        }
    }

    /** The fields changed since the data was last unchanged. */
    @Override
    public String getChangeDesc() {
        return String.join(", ", changedKeys);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    /** Sets a value without change events. */
    @Override
    public void initValue(String key, Object value) {
        beginInit();
        try {
            setValue(key, value);
        } finally {
            endInit();
        }
    }

    /** Moves the rows to the top of the entry, in their order. */
    @Override
    public void setEntryRowTop(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        java.util.List<DynamicObject> top = new java.util.ArrayList<>();
        for (int r : rows) {
            top.add(coll.get(r));
        }
        coll.removeAll(top);
        coll.addAll(0, top);
    }

    /** Sets a reference field to the object of that id. */
    @Override
    public void setItemValueByID(String key, Object id, int row) {
        DynamicObject obj = target(key, row);
        String ref = obj == null ? null : obj.getDynamicObjectType().getRefEntity(key);
        setValue(key, ref == null ? id : Store.get(ref, id), row);
    }
}
