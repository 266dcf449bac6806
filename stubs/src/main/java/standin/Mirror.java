// The stand-in's bridge between SQL and the ORM store: before app SQL names an entity's table (a layout's
// "table" or entry alias), the store's objects are written into it (column f<field>; fid, fentryid, fdetailid
// for ids, fseq for seq); after SQL that changes data, the table's rows are read back into the store.
// A generated column of the shipped schema (another name for a mirror column) is neither written nor read back.
// A multi-select basedata field's table (an entry whose rows refer to fbasedataid) holds fpkid, the parent's
// id and fbasedataid.
package standin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Mirror {
    private Mirror() {
    }

    /** An entity table: the entity and the entries (outer first) whose rows it holds. */
    private static final class Target {
        final String entity;
        final List<String> entries;

        Target(String entity, List<String> entries) {
            this.entity = entity;
            this.entries = entries;
        }
    }

    /** Runs app SQL with the entity tables it names kept equal to the store. */
    public static synchronized <T> T run(String sql, Supplier<T> work) {
        Map<String, Target> touched = new LinkedHashMap<>();
        String lower = sql.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Target> e : tables().entrySet()) {
            if (Pattern.compile("\\b" + Pattern.quote(e.getKey()) + "\\b").matcher(lower).find()) {
                touched.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, Target> e : touched.entrySet()) {
            export(e.getKey(), e.getValue());
        }
        T result = work.get();
        String verb = lower.trim().split("\\s+")[0];
        if (!"select".equals(verb) && !"with".equals(verb)) {
            for (Map.Entry<String, Target> e : touched.entrySet()) {
                load(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    private static Map<String, Target> tables() {
        Set<String> entities = new LinkedHashSet<>(Layouts.entities());
        entities.addAll(Store.entities());
        Map<String, Target> tables = new LinkedHashMap<>();
        for (String entity : entities) {
            add(tables, entity, Layouts.entityType(entity), new ArrayList<>());
        }
        return tables;
    }

    private static void add(Map<String, Target> tables, String entity, DynamicObjectType type, List<String> entries) {
        if (type.getAlias() != null && !type.getAlias().isEmpty()) {
            tables.putIfAbsent(type.getAlias().toLowerCase(Locale.ROOT), new Target(entity, entries));
        }
        for (Map.Entry<String, DynamicObjectType> e : type.getEntryTypes().entrySet()) {
            List<String> path = new ArrayList<>(entries);
            path.add(e.getKey());
            add(tables, entity, e.getValue(), path);
        }
    }

    private static String idColumn(int level) {
        return level == 0 ? "fid" : level == 1 ? "fentryid" : "fdetailid";
    }

    private static String idColumn(Target target) {
        boolean multi = !target.entries.isEmpty() && rowType(target).getRefEntity("fbasedataid") != null;
        return multi ? "fpkid" : idColumn(target.entries.size());
    }

    private static String column(String field) {
        return "fbasedataid".equals(field) ? field : "f" + field.toLowerCase(Locale.ROOT);
    }

    private static String field(String column) {
        return "fbasedataid".equals(column) || !column.startsWith("f") ? column : column.substring(1);
    }

    /** The rows a table holds: each with its parent's id and the row object. */
    private static List<Object[]> rows(Target target) {
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : Store.stored(target.entity)) {
            collectRows(obj, null, target.entries, 0, rows);
        }
        return rows;
    }

    private static void collectRows(DynamicObject obj, Object parentId, List<String> entries, int level, List<Object[]> rows) {
        if (level == entries.size()) {
            rows.add(new Object[] {parentId, obj});
            return;
        }
        Object coll = obj.getValues().get(entries.get(level));
        if (coll instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) coll) {
                collectRows(row, obj.getPkValue(), entries, level + 1, rows);
            }
        }
    }

    private static DynamicObjectType rowType(Target target) {
        DynamicObjectType type = Layouts.entityType(target.entity);
        for (String entry : target.entries) {
            type = type.getOrCreateEntryType(entry);
        }
        return type;
    }

    private static Object sqlValue(Object v) {
        v = Values.plain(v);
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        return v;
    }

    private static String sqlType(Object v) {
        v = Values.plain(v);
        if (v instanceof Long || v instanceof Integer || v instanceof Short) {
            return "BIGINT";
        }
        if (v instanceof Number) {
            return "DECIMAL(38,10)";
        }
        if (v instanceof Date) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    private static void export(String table, Target target) {
        int level = target.entries.size();
        List<Object[]> rows = rows(target);
        Map<String, String> columns = new LinkedHashMap<>();
        String id = idColumn(target);
        columns.put(id, "BIGINT");
        if (level > 0) {
            columns.put(idColumn(level - 1), "BIGINT");
            if (!"fpkid".equals(id)) {
                columns.put("fseq", "BIGINT");
            }
        }
        Map<String, String> types = new LinkedHashMap<>();
        for (IDataEntityProperty p : rowType(target).getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                types.put(column(p.getName()), null);
            }
        }
        for (Object[] row : rows) {
            for (Map.Entry<String, Object> e : ((DynamicObject) row[1]).getValues().entrySet()) {
                Object v = e.getValue();
                if (!(v instanceof DynamicObjectCollection) && !"id".equals(e.getKey()) && !"seq".equals(e.getKey())) {
                    String c = column(e.getKey());
                    String t = v == null ? null : sqlType(v);
                    String had = types.get(c);
                    types.put(c, had == null ? t : t == null || had.equals(t) ? had : "VARCHAR");
                }
            }
        }
        for (Map.Entry<String, String> t : types.entrySet()) {
            columns.putIfAbsent(t.getKey(), t.getValue() == null ? "VARCHAR" : t.getValue());
        }
        try (Connection c = Sql.open(Sql.APP_URL); Statement st = c.createStatement()) {
            Set<String> existing = existingColumns(c, table);
            columns.keySet().removeAll(generatedColumns(c, table));
            if (existing.isEmpty()) {
                StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
                int i = 0;
                for (Map.Entry<String, String> col : columns.entrySet()) {
                    ddl.append(i++ > 0 ? ", " : "").append(col.getKey()).append(' ').append(col.getValue());
                }
                st.execute(ddl.append(')').toString());
            } else {
                for (Map.Entry<String, String> col : columns.entrySet()) {
                    if (!existing.contains(col.getKey())) {
                        st.execute("ALTER TABLE " + table + " ADD COLUMN " + col.getKey() + " " + col.getValue());
                    }
                }
                st.execute("DELETE FROM " + table);
            }
            List<String> names = new ArrayList<>(columns.keySet());
            StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" (").append(String.join(", ", names))
                    .append(") VALUES (");
            for (int i = 0; i < names.size(); i++) {
                insert.append(i > 0 ? ", ?" : "?");
            }
            try (PreparedStatement ps = c.prepareStatement(insert.append(')').toString())) {
                for (Object[] row : rows) {
                    DynamicObject obj = (DynamicObject) row[1];
                    for (int i = 0; i < names.size(); i++) {
                        String n = names.get(i);
                        Object v = n.equals(id) ? (Values.emptyId(obj.getPkValue()) ? Store.newId() : obj.getPkValue())
                                : level > 0 && n.equals(idColumn(level - 1)) ? row[0]
                                : "fseq".equals(n) ? obj.getValues().get("seq") : obj.getValues().get(field(n));
                        ps.setObject(i + 1, sqlValue(v));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("mirror of " + table + ": " + e.getMessage(), e);
        }
    }

    private static Set<String> existingColumns(Connection c, String table) throws SQLException {
        Set<String> names = new LinkedHashSet<>();
        DatabaseMetaData md = c.getMetaData();
        try (ResultSet rs = md.getColumns(null, null, table, null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    private static Set<String> generatedColumns(Connection c, String table) throws SQLException {
        Set<String> names = new LinkedHashSet<>();
        try (ResultSet rs = c.getMetaData().getColumns(null, null, table, null)) {
            while (rs.next()) {
                if ("YES".equals(rs.getString("IS_GENERATEDCOLUMN"))) {
                    names.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
        }
        return names;
    }

    /** Reads a table back into the store: changed values, new rows and removed rows. */
    private static void load(String table, Target target) {
        int level = target.entries.size();
        List<Map<String, Object>> sqlRows = Sql.rows(Sql.open(Sql.APP_URL), "SELECT * FROM " + table, null);
        Set<String> generated;
        try (Connection c = Sql.open(Sql.APP_URL)) {
            generated = generatedColumns(c, table);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        sqlRows.forEach(r -> r.keySet().removeIf(k -> generated.contains(k.toLowerCase(Locale.ROOT))));
        Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
        for (Map<String, Object> r : sqlRows) {
            byId.put(Values.key(r.get(idColumn(target))), r);
        }
        Map<Object, DynamicObject> store = Store.table(target.entity);
        if (level == 0) {
            synchronized (store) {
                store.keySet().retainAll(byId.keySet());
                for (Map.Entry<Object, Map<String, Object>> e : byId.entrySet()) {
                    DynamicObject obj = store.get(e.getKey());
                    if (obj == null) {
                        obj = new DynamicObject(Layouts.entityType(target.entity));
                        store.put(e.getKey(), obj);
                    }
                    apply(obj, e.getValue(), level, idColumn(target));
                }
            }
            return;
        }
        Map<Object, DynamicObject> parents = new LinkedHashMap<>();
        for (Object[] row : rows(new Target(target.entity, target.entries.subList(0, level - 1)))) {
            parents.put(Values.key(((DynamicObject) row[1]).getPkValue()), (DynamicObject) row[1]);
        }
        String entry = target.entries.get(level - 1);
        for (Map.Entry<Object, DynamicObject> p : parents.entrySet()) {
            DynamicObjectCollection coll = p.getValue().getDynamicObjectCollection(entry);
            Map<Object, DynamicObject> old = new LinkedHashMap<>();
            for (DynamicObject row : coll) {
                old.put(Values.key(row.getPkValue()), row);
            }
            List<DynamicObject> kept = new ArrayList<>();
            for (Map.Entry<Object, Map<String, Object>> e : byId.entrySet()) {
                if (Values.equal(Values.key(e.getValue().get(idColumn(level - 1))), p.getKey())) {
                    DynamicObject row = old.get(e.getKey());
                    if (row == null) {
                        row = new DynamicObject(coll.getDynamicObjectType());
                    }
                    apply(row, e.getValue(), level, idColumn(target));
                    kept.add(row);
                }
            }
            kept.sort((a, b) -> Values.compare(a.getValues().get("seq"), b.getValues().get("seq")));
            coll.clear();
            coll.addAll(kept);
        }
    }

    private static void apply(DynamicObject obj, Map<String, Object> row, int level, String id) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String c = e.getKey();
            if (level > 0 && c.equals(idColumn(level - 1))) {
                continue;
            }
            String field = c.equals(id) ? "id" : "fseq".equals(c) && level > 0 ? "seq" : field(c);
            Object old = obj.getValues().get(field);
            Object v = e.getValue();
            if (v == null && old == null) {
                continue;
            }
            Object nv = convert(v, old, field, obj.getDynamicObjectType());
            if (old == null || !Values.equal(old, nv) || (old.getClass() != nv.getClass() && !(old instanceof DynamicObject))) {
                obj.set(field, nv);
            }
        }
    }

    private static Object convert(Object v, Object old, String field, DynamicObjectType type) {
        if (v == null) {
            return null;
        }
        if ("id".equals(field) || type.getRefEntity(field) != null || old instanceof DynamicObject || old instanceof Long) {
            return Values.key(v);
        }
        if (old instanceof Boolean) {
            return Values.bool(v);
        }
        if (old instanceof Integer) {
            return ((Number) Values.key(v)).intValue();
        }
        if (old instanceof ILocaleString) {
            return new LocaleString(v.toString());
        }
        if (old instanceof String && !(v instanceof String)) {
            return v.toString();
        }
        if (v instanceof java.sql.Timestamp) {
            return new Date(((java.sql.Timestamp) v).getTime());
        }
        return v;
    }
}
