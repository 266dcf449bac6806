// The stand-in's DataSet: a list of rows with their RowMeta, read once in order.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class RowList implements DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    public RowList(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** Rows of SQL results (column label -> value). */
    public static RowList ofMaps(List<Map<String, Object>> maps, List<String> columns) {
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i), DataType.AnyType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            rows.add(m.values().toArray());
        }
        return new RowList(new RowMeta(fields), rows);
    }

    /** Rows of ORM query results, with the selected fields' names. */
    public static RowList of(List<DynamicObject> objs, String selectFields) {
        List<String> names = new ArrayList<>();
        for (String sel : selectFields.split(",")) {
            String[] parts = sel.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                names.add(parts[parts.length - 1]);
            }
        }
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(names.get(i), DataType.AnyType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : objs) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = obj.get(names.get(i));
            }
            rows.add(row);
        }
        return new RowList(new RowMeta(fields), rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean isEmpty() {
        return next >= rows.size();
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return new ArrayRow(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public DataSet filter(String expression) {
        QFilter filter = QFilter.of(expression);
        List<Object[]> kept = new ArrayList<>();
        while (hasNext()) {
            Object[] values = rows.get(next++);
            ArrayRow row = new ArrayRow(values);
            if (filter.test(path -> java.util.Collections.singletonList(row.get(path)))) {
                kept.add(values);
            }
        }
        return new RowList(rowMeta, kept);
    }

    @Override
    public void close() {
        next = rows.size();
    }

    private final class ArrayRow implements Row {
        private final Object[] values;

        ArrayRow(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            int i = rowMeta.getFieldIndex(field);
            if (i < 0) {
                throw new IllegalArgumentException("DataSet has no field " + field);
            }
            return values[i];
        }

        @Override
        public String getString(String field) {
            Object v = Values.plain(get(field));
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = Values.plain(get(field));
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        @Override
        public Integer getInteger(String field) {
            Long v = getLong(field);
            return v == null ? null : v.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : Values.bool(v);
        }

        @Override
        public Date getDate(String field) {
            return Values.date(get(field));
        }
    }
}
