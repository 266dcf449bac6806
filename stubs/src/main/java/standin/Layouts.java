// The stand-in's form layouts: form/<formId>.json on the classpath gives a form's entity number, table alias,
// entries, reference fields and (for the form runner) its plug-ins, controls and operations.
//   {"entity": "...", "table": "t_...", "entries": {"entryentity": "t_...entry" | {"table": "...",
//    "entries": {...}, "fields": [...], "refs": {...}, "combos": {...}}}, "refs": {"field": "entityNumber"},
//    "fields": ["a"], "combos": {"field": {"value": "text"}}, "types": {"field": "int" | "text" | "boolean" | "date"},
//    "name": "entity name", "app": "app id", ...}
// Listed fields are stored fields: their alias is f<field>. A typed field that holds no value reads as the host's
// default of its type: an int field 0, a text field "", a boolean false.
// Top-level refs hold for the header and every entry; an entry's own refs for that entry. A form id without a file gives a plain type named after it.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public final class Layouts {
    private static final Map<String, JSONObject> LAYOUTS = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> BUILTIN_REFS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> LISTS = new ConcurrentHashMap<>();
    private static volatile Map<String, String> entityForms;

    private Layouts() {
    }

    /** The layout of a form, or null when the form has no file. */
    public static JSONObject layout(String formId) {
        if (formId == null) {
            return null;
        }
        JSONObject layout = LAYOUTS.get(formId);
        if (layout == null) {
            String text = resource("form/" + formId + ".json");
            if (text == null) {
                return null;
            }
            layout = JSON.parseObject(text);
            LAYOUTS.put(formId, layout);
        }
        return layout;
    }

    /** The entity number a form's data has (its "entity", else the form id). */
    public static String entityOf(String formId) {
        JSONObject layout = layout(formId);
        return layout != null && layout.getString("entity") != null ? layout.getString("entity") : formId;
    }

    /** The type of an entity number, built once from the layout that names it. */
    public static MainEntityType entityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, Layouts::build);
    }

    /** A reference field that a stand-in service knows for a platform entity (kept over resets). */
    public static void ref(String entityNumber, String field, String refEntity) {
        BUILTIN_REFS.computeIfAbsent(entityNumber, k -> new ConcurrentHashMap<>()).put(field, refEntity);
        entityType(entityNumber).getRefs().putIfAbsent(field, refEntity);
    }

    private static MainEntityType build(String entityNumber) {
        MainEntityType type = new MainEntityType(entityNumber);
        type.getRefs().putAll(BUILTIN_REFS.getOrDefault(entityNumber, java.util.Collections.emptyMap()));
        JSONObject layout = layout(entityNumber);
        if (layout == null || (layout.getString("entity") != null && !entityNumber.equals(layout.getString("entity")))) {
            String formId = entityForms().get(entityNumber);
            layout = formId == null ? null : layout(formId);
        }
        if (layout != null) {
            type.setAppId(layout.getString("app"));
            if (layout.getString("name") != null) {
                type.setDisplayName(new LocaleString(layout.getString("name")));
            }
            fill(type, layout);
            JSONObject refs = layout.getJSONObject("refs");
            if (refs != null) {
                addRefs(type, refs);
            }
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject part) {
        if (part.getString("table") != null) {
            type.setAlias(part.getString("table"));
        }
        JSONArray fields = part.getJSONArray("fields");
        if (fields != null) {
            for (Object f : fields) {
                type.registerProperty(f.toString());
                if (type.getProperty(f.toString()) instanceof DynamicProperty) {
                    // a layout field is stored: its column alias is the one the Mirror writes
                    ((DynamicProperty) type.getProperty(f.toString())).setAlias("f" + f.toString().toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        JSONObject combos = part.getJSONObject("combos");
        if (combos != null) {
            for (Map.Entry<String, Object> e : combos.entrySet()) {
                ComboProp combo = new ComboProp(e.getKey());
                for (Map.Entry<String, Object> item : ((JSONObject) e.getValue()).entrySet()) {
                    combo.getComboItems().add(new ValueMapItem(item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
                }
                type.registerSimpleProperty(combo);
            }
        }
        JSONObject types = part.getJSONObject("types");
        if (types != null) {
            for (Map.Entry<String, Object> e : types.entrySet()) {
                Object value = "int".equals(e.getValue()) ? (Object) 0 : "text".equals(e.getValue()) ? "" : "boolean".equals(e.getValue()) ? false : null;
                type.registerProperty(e.getKey());
                ((DynamicProperty) type.getProperty(e.getKey())).setDefaultValue(value);
            }
        }
        JSONObject entries = part.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                if (e.getValue() instanceof JSONObject) {
                    DynamicObjectType entry = type.addEntry(e.getKey(), null);
                    fill(entry, (JSONObject) e.getValue());
                    JSONObject refs = ((JSONObject) e.getValue()).getJSONObject("refs");
                    if (refs != null) {
                        addRefs(entry, refs);
                    }
                } else {
                    type.addEntry(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                }
            }
        }
    }

    private static void addRefs(DynamicObjectType type, JSONObject refs) {
        for (Map.Entry<String, Object> e : refs.entrySet()) {
            type.getRefs().put(e.getKey(), e.getValue().toString());
            type.registerProperty(e.getKey());
        }
        for (DynamicObjectType entry : type.getEntryTypes().values()) {
            addRefs(entry, refs);
        }
    }

    /** Entity number -> form id for every layout whose "entity" differs from its file name. */
    private static Map<String, String> entityForms() {
        Map<String, String> map = entityForms;
        if (map == null) {
            map = new ConcurrentHashMap<>();
            for (String name : list("form", ".json")) {
                String formId = name.substring(0, name.length() - 5);
                JSONObject layout = layout(formId);
                String entity = layout == null ? null : layout.getString("entity");
                if (entity != null && !entity.equals(formId)) {
                    map.putIfAbsent(entity, formId);
                }
            }
            entityForms = map;
        }
        return map;
    }

    /** The entity numbers that have a layout. */
    public static List<String> entities() {
        List<String> entities = new ArrayList<>();
        for (String name : list("form", ".json")) {
            String entity = entityOf(name.substring(0, name.length() - 5));
            if (!entities.contains(entity)) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /** Forgets the built types (a reset: types learn fields and refs from the data). */
    static void reset() {
        TYPES.clear();
    }

    /** A classpath resource as text, or null. */
    public static String resource(String path) {
        try (InputStream in = Layouts.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : org.apache.commons.io.IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The names of the classpath files in a folder with this suffix, sorted (from directories and jars). */
    public static List<String> list(String dir, String suffix) {
        return new ArrayList<>(LISTS.computeIfAbsent(dir + "*" + suffix, k -> scan(dir, suffix)));
    }

    private static List<String> scan(String dir, String suffix) {
        List<String> names = new ArrayList<>();
        try {
            Enumeration<URL> urls = Layouts.class.getClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    for (String f : files == null ? new String[0] : files) {
                        if (f.endsWith(suffix) && !names.contains(f)) {
                            names.add(f);
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith(dir + "/") && n.endsWith(suffix) && n.indexOf('/', dir.length() + 1) < 0) {
                            String f = n.substring(dir.length() + 1);
                            if (!names.contains(f)) {
                                names.add(f);
                            }
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        Collections.sort(names);
        return names;
    }
}
