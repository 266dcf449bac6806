// The stand-in's ORM store: objects per entity number, kept as copies (loads hand out copies too).
// A reference to a stored object is kept as its id and resolved again when read (DynamicObject.refLoader).
// Filters run against the stored objects; a query gives one flat row per selected entry row.
// An entry whose rows are objects of another entity (layout "entries": {name: {"rows": entity, "parent": field}},
// as a detail entity stands over a bill's entry table) is kept as those objects, each with its parent's id.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final long FIRST_ID = 1_000_000_000_000_000L;
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);

    static {
        DynamicObject.refLoader = Store::get;
    }

    private Store() {
    }

    /** A new id: unique and increasing, above every id the store has seen. */
    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static void seen(Object id) {
        Object key = Values.key(id);
        if (key instanceof Long) {
            IDS.accumulateAndGet((Long) key, Math::max);
        }
    }

    static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    static List<DynamicObject> stored(String entity) {
        Map<Object, DynamicObject> table = table(entity);
        List<DynamicObject> objs;
        synchronized (table) {
            objs = new ArrayList<>(table.values());
        }
        if (!rowEntries(entity).isEmpty()) {
            objs.replaceAll(obj -> joinRows(entity, obj));
        }
        return objs;
    }

    /** The entries of an entity whose rows are objects of another entity: name -> {rows, parent}. */
    private static Map<String, JSONObject> rowEntries(String entity) {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        JSONObject layout = Layouts.layout(Layouts.entityOf(entity));
        JSONObject entries = layout == null || !entity.equals(Layouts.entityOf(entity)) ? null : layout.getJSONObject("entries");
        for (String name : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            Object spec = entries.get(name);
            if (spec instanceof JSONObject && ((JSONObject) spec).getString("rows") != null) {
                map.put(name, (JSONObject) spec);
            }
        }
        return map;
    }

    /** A copy of a stored object with its row-entity entries filled from their objects (in seq order). */
    private static DynamicObject joinRows(String entity, DynamicObject stored) {
        DynamicObject obj = copy(stored);
        for (Map.Entry<String, JSONObject> e : rowEntries(entity).entrySet()) {
            String parent = e.getValue().getString("parent");
            DynamicObjectCollection coll = obj.getDynamicObjectCollection(e.getKey());
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : stored(e.getValue().getString("rows"))) {
                if (Values.equal(Values.key(row.getValues().get(parent)), Values.key(obj.getPkValue()))) {
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> Values.compare(a.getValues().get("seq"), b.getValues().get("seq")));
            for (DynamicObject row : rows) {
                DynamicObject r = new DynamicObject(coll.getDynamicObjectType());
                r.getDataEntityState().setFromDatabase(true);
                copy(row).getValues().forEach((k, v) -> {
                    if (!k.equals(parent)) {
                        r.set(k, v);
                    }
                });
                coll.add(r);
            }
        }
        return obj;
    }

    /** Keeps the rows of an object's row-entity entries as their objects (merged into stored ones) and drops removed ones. */
    private static void splitRows(String entity, DynamicObject copy) {
        for (Map.Entry<String, JSONObject> e : rowEntries(entity).entrySet()) {
            String rowEntity = e.getValue().getString("rows");
            String parent = e.getValue().getString("parent");
            Object rows = copy.getValues().remove(e.getKey());
            List<Object> kept = new ArrayList<>();
            for (Object row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new ArrayList<>()) {
                DynamicObject r = copyIn((DynamicObject) row, Layouts.entityType(rowEntity));
                DynamicObject old = table(rowEntity).get(Values.key(r.getPkValue()));
                if (old != null) {
                    old.getValues().forEach((k, v) -> r.getValues().putIfAbsent(k, v));
                }
                r.set(parent, Values.key(copy.getPkValue()));
                table(rowEntity).put(Values.key(r.getPkValue()), r);
                kept.add(Values.key(r.getPkValue()));
            }
            table(rowEntity).values().removeIf(r -> Values.equal(Values.key(r.getValues().get(parent)),
                    Values.key(copy.getPkValue())) && !kept.contains(Values.key(r.getPkValue())));
        }
    }

    /** A copy of everything stored (for a transaction's rollback). */
    public static Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : DATA.entrySet()) {
            Map<Object, DynamicObject> table = new LinkedHashMap<>();
            synchronized (e.getValue()) {
                for (Map.Entry<Object, DynamicObject> o : e.getValue().entrySet()) {
                    table.put(o.getKey(), copy(o.getValue()));
                }
            }
            copy.put(e.getKey(), table);
        }
        return copy;
    }

    /** Puts the store back to a snapshot. */
    public static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        DATA.clear();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : snapshot.entrySet()) {
            table(e.getKey()).putAll(e.getValue());
        }
    }

    /** Whether a stored object (or an entry row of one) refers to this object (provisional, engine). */
    public static boolean isReferenced(String entity, Object id) {
        for (String e : entities()) {
            for (DynamicObject obj : stored(e)) {
                if (refers(obj, entity, Values.key(id))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject obj, String entity, Object id) {
        for (Map.Entry<String, Object> v : obj.getValues().entrySet()) {
            Object value = v.getValue();
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (refers(row, entity, id)) {
                        return true;
                    }
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (entity.equals(ref.getDynamicObjectType().getName()) && Values.equal(Values.key(ref.getPkValue()), id)) {
                    return true;
                }
            } else if (entity.equals(obj.getDynamicObjectType().getRefEntity(v.getKey())) && Values.equal(Values.key(value), id)) {
                return true;
            }
        }
        return false;
    }

    /** Empties the store. */
    public static void clear() {
        DATA.clear();
        IDS.set(FIRST_ID);
    }

    /** The entity numbers that hold objects. */
    public static List<String> entities() {
        return new ArrayList<>(DATA.keySet());
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(Layouts.entityType(entity));
    }

    /** Saves objects: missing ids (and entry row ids and seqs) are given; returns the ids. */
    public static Object[] save(DynamicObject... objs) {
        Object[] ids = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            DynamicObject obj = objs[i];
            giveIds(obj);
            obj.getDataEntityState().setFromDatabase(true);
            String entity = obj.getDataEntityType().getName();
            DynamicObject copy = copyIn(obj, Layouts.entityType(entity));
            splitRows(entity, copy);
            table(entity).put(Values.key(obj.getPkValue()), copy);
            ids[i] = obj.getPkValue();
        }
        return ids;
    }

    private static void giveIds(DynamicObject obj) {
        if (Values.emptyId(obj.getPkValue())) {
            obj.set("id", newId());
        } else {
            seen(obj.getPkValue());
        }
        for (Object v : obj.getValues().values().toArray()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getValues().get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                    giveIds(row);
                }
            }
        }
    }

    private static boolean has(String entity, Object id) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        return table != null && table.containsKey(Values.key(id));
    }

    private static DynamicObject copyIn(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        dst.getDataEntityState().setFromDatabase(true);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType rowType = type.getOrCreateEntryType(k);
                DynamicObjectCollection rows = v instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(rowType, dst) : new DynamicObjectCollection(rowType, dst);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copyIn(row, rowType));
                }
                dst.set(k, rows);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String refEntity = ref.getDataEntityType().getName();
                if (!Values.emptyId(ref.getPkValue()) && has(refEntity, ref.getPkValue())) {
                    type.getRefs().putIfAbsent(k, refEntity);
                    dst.set(k, Values.key(ref.getPkValue()));
                } else {
                    dst.set(k, copy(ref));
                }
            } else {
                dst.set(k, v);
            }
        }
        return dst;
    }

    /** A deep copy of an object (entries copied, references kept as they are held). */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = v instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(from.getDynamicObjectType(), dst)
                        : new DynamicObjectCollection(from.getDynamicObjectType(), dst);
                for (DynamicObject row : from) {
                    rows.add(copy(row));
                }
                dst.set(e.getKey(), rows);
            } else {
                dst.set(e.getKey(), v instanceof DynamicObject ? copy((DynamicObject) v) : v);
            }
        }
        dst.getDataEntityState().setFromDatabase(src.getDataEntityState().getFromDatabase());
        return dst;
    }

    /** A copy of the stored object, or null. */
    public static DynamicObject get(String entity, Object id) {
        Map<Object, DynamicObject> table = DATA.get(entity);
        DynamicObject obj = table == null || id == null ? null : table.get(Values.key(id));
        return obj == null ? null : rowEntries(entity).isEmpty() ? copy(obj) : joinRows(entity, obj);
    }

    /** Copies of the stored objects that pass the filters, ordered ("a asc, b desc") and cut to top (top < 0: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<Bound> found = new ArrayList<>();
        for (DynamicObject obj : stored(entity)) {
            Bound b = new Bound(obj, Collections.emptyMap());
            if (b.passes(filters)) {
                found.add(b);
            }
        }
        sort(found, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        for (Bound b : found) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(copy(b.obj));
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !load(entity, filters, null, 1).isEmpty();
    }

    /** Deletes the stored objects with these ids; returns how many there were. */
    public static int delete(String entity, Object... ids) {
        int n = 0;
        for (Object id : ids) {
            n += table(entity).remove(Values.key(id)) != null ? 1 : 0;
            for (JSONObject spec : rowEntries(entity).values()) {
                table(spec.getString("rows")).values().removeIf(r -> Values.equal(Values.key(r.getValues().get(
                        spec.getString("parent"))), Values.key(id)));
            }
        }
        return n;
    }

    /**
     * Flat rows of the selected fields ("a, b.c, d alias, e as alias"), each under its alias or dotted name:
     * one row per row of each entry a selected or ordering field goes through.
     */
    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType headerType = Layouts.entityType(entity);
        List<String[]> fields = new ArrayList<>();
        List<String> entries = new ArrayList<>();
        for (String sel : selectors.split(",")) {
            String[] parts = sel.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            fields.add(new String[] {parts[0], parts[parts.length - 1]});
            entriesOn(headerType, parts[0], entries);
        }
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                if (!part.trim().isEmpty()) {
                    entriesOn(headerType, part.trim().split("\\s+")[0], entries);
                }
            }
        }
        List<Bound> found = new ArrayList<>();
        for (DynamicObject obj : stored(entity)) {
            for (Map<String, DynamicObject> binding : bindings(obj, entries)) {
                Bound b = new Bound(obj, binding);
                if (b.passes(filters)) {
                    found.add(b);
                }
            }
        }
        sort(found, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] f : fields) {
            rowType.registerProperty(f[1]);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Bound b : found) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] f : fields) {
                row.set(f[1], Values.plain(b.first(f[0])));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Adds the entries (outer first) that a path goes through. */
    private static void entriesOn(DynamicObjectType type, String path, List<String> entries) {
        for (String seg : path.split("\\.")) {
            DynamicObjectType entry = type.getEntryType(seg);
            if (entry == null && !type.getProperties().containsKey(seg)) {
                String holder = entryHolding(type, seg);
                if (holder != null) {
                    if (!entries.contains(holder)) {
                        entries.add(holder);
                    }
                    type = type.getEntryType(holder);
                    entry = type.getEntryType(seg);
                }
            }
            if (entry == null) {
                return;
            }
            if (!entries.contains(seg)) {
                entries.add(seg);
            }
            type = entry;
        }
    }

    /** The entry of this type (or of its entries) that has a property of this name. */
    private static String entryHolding(DynamicObjectType type, String prop) {
        for (Map.Entry<String, DynamicObjectType> e : type.getEntryTypes().entrySet()) {
            DynamicObjectType t = e.getValue();
            if (t.getProperties().containsKey(prop) || t.getRefs().containsKey(prop) || entryHolding(t, prop) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject obj, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new LinkedHashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : result) {
                DynamicObject holder = holderOf(obj, entry, b);
                Object rows = holder == null ? null : holder.getValues().get(entry);
                if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
                    next.add(b);
                    continue;
                }
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    Map<String, DynamicObject> nb = new LinkedHashMap<>(b);
                    nb.put(entry, row);
                    next.add(nb);
                }
            }
            result = next;
        }
        return result;
    }

    private static DynamicObject holderOf(DynamicObject obj, String entry, Map<String, DynamicObject> b) {
        if (obj.getDynamicObjectType().getEntryType(entry) != null) {
            return obj;
        }
        for (DynamicObject row : b.values()) {
            if (row.getDynamicObjectType().getEntryType(entry) != null) {
                return row;
            }
        }
        return null;
    }

    private static void sort(List<Bound> found, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Bound> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            Comparator<Bound> c = (x, y) -> Values.compare(x.first(path), y.first(path));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            found.sort(cmp);
        }
    }

    /** Every value a dotted path reaches from an object; entries bound to one row give that row only. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.split("\\."), 0, bound, out);
        return out;
    }

    private static void collect(Object cur, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out) {
        if (i == segs.length || cur == null) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(i == segs.length - 1 && "id".equals(segs[i]) ? cur : null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        DynamicObjectType type = obj.getDynamicObjectType();
        String seg = segs[i];
        Object raw = obj.getValues().get(seg);
        if (raw == null && type.getEntryType(seg) == null) {
            if (seg.endsWith("_id") && obj.getValues().containsKey(seg.substring(0, seg.length() - 3))) {
                out.add(Values.plain(obj.getValues().get(seg.substring(0, seg.length() - 3))));
                return;
            }
            String holder = obj.getValues().containsKey(seg) ? null : entryHolding(type, seg);
            if (holder != null) {
                rows(obj, holder, segs, i, bound, out);
                return;
            }
        }
        if (raw instanceof DynamicObjectCollection || type.getEntryType(seg) != null) {
            if (i == segs.length - 1) {
                out.add(raw);
            } else {
                rows(obj, seg, segs, i + 1, bound, out);
            }
            return;
        }
        String refEntity = type.getRefEntity(seg);
        if (raw != null && !(raw instanceof DynamicObject) && refEntity != null && i < segs.length - 1) {
            if (i == segs.length - 2 && "id".equals(segs[i + 1])) {
                out.add(raw);
                return;
            }
            Map<Object, DynamicObject> table = DATA.get(refEntity);
            raw = table == null ? null : table.get(Values.key(raw));
        }
        collect(raw, segs, i + 1, bound, out);
    }

    private static void rows(DynamicObject obj, String entry, String[] segs, int next, Map<String, DynamicObject> bound,
            List<Object> out) {
        if (bound.containsKey(entry)) {
            collect(bound.get(entry), segs, next, bound, out);
            return;
        }
        Object rows = obj.getValues().get(entry);
        if (!(rows instanceof DynamicObjectCollection) || ((DynamicObjectCollection) rows).isEmpty()) {
            out.add(null);
            return;
        }
        for (DynamicObject row : (DynamicObjectCollection) rows) {
            collect(row, segs, next, bound, out);
        }
    }

    /** A stored object with its entries bound to rows (for a flat query row). */
    private static final class Bound {
        final DynamicObject obj;
        final Map<String, DynamicObject> binding;

        Bound(DynamicObject obj, Map<String, DynamicObject> binding) {
            this.obj = obj;
            this.binding = binding;
        }

        boolean passes(QFilter[] filters) {
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null && !f.test(path -> values(obj, path, binding))) {
                        return false;
                    }
                }
            }
            return true;
        }

        Object first(String path) {
            List<Object> vs = values(obj, path, binding);
            return vs.isEmpty() ? null : vs.get(0);
        }
    }

    /** Loads input data {entityNumber: [objects...]}: entries as arrays of objects, references inline or by id. */
    public static void loadJson(String text) {
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicObjectType type = Layouts.entityType(e.getKey());
            for (Object item : (JSONArray) e.getValue()) {
                save(fromJson((JSONObject) item, type));
            }
        }
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            String ref = type.getRefEntity(k);
            if (v instanceof JSONArray && (((JSONArray) v).isEmpty() || ((JSONArray) v).get(0) instanceof JSONObject)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson((JSONObject) row, rows.getDynamicObjectType()));
                }
            } else if (v instanceof JSONObject) {
                obj.set(k, fromJson((JSONObject) v, Layouts.entityType(ref != null ? ref : k)));
            } else if (v instanceof Number && ("id".equals(k) || ref != null)) {
                obj.set(k, ((Number) v).longValue());
            } else {
                obj.set(k, v);
            }
        }
        return obj;
    }
}
