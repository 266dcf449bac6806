// Stand-in for the host platform's QFilter: a condition "property cp value" with and/or nests, evaluated by
// the stand-in against stored objects (any value on a path through entries or references may match); a property
// of digits is that constant (the host's "1 = 0").
package kd.bos.orm.query;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import standin.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private boolean sqlExpress;
    private transient List<Object> sqlValues;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** A condition whose values come from a SQL select (its first column) on the app database. */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        QFilter f = new QFilter(property, cp, sql);
        f.sqlExpress = true;
        return f;
    }

    /** Parses a condition text such as "a = ? and (b in ('x','y') or c is null)"; ? takes the params in turn. */
    public static QFilter of(String text, Object... params) {
        return new Parser(text, params).parse();
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** The value as given (a list for "in" stays the same list). */
    public Object getOriginValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return nests;
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    /** Evaluates the filter; values gives every value a property path reaches. */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = testOwn(values);
        for (QFilterNest nest : nests) {
            if ("AND".equals(nest.op)) {
                result = result && nest.filter.test(values);
            } else {
                result = result || nest.filter.test(values);
            }
        }
        return result;
    }

    private boolean testOwn(Function<String, List<Object>> values) {
        List<Object> found = property.matches("\\d+") ? Collections.singletonList(property) : values.apply(property);
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        for (Object v : found) {
            if (testValue(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testValue(Object v) {
        Object p = Values.plain(v);
        boolean blank = p == null || "".equals(p);
        switch (cp) {
            case "=":
                // A null or empty stored value counts as matching when the filter value is null,
                // empty, zero or false, unlike SQL, where a NULL column never satisfies =, so such
                // rows pass here but not in a database query.
                return blank ? blank(value) || Values.equal(v, value) : Values.equal(v, value);
            case "!=":
            case "<>":
                // With a blank stored value, != and <> are true whenever the filter value is not
                // blank, unlike SQL, where a NULL column never matches != or <>.
                return blank ? !blank(value) : !Values.equal(v, value);
            case ">":
                return !blank && Values.compare(v, value) > 0;
            case ">=":
                return !blank && Values.compare(v, value) >= 0;
            case "<":
                return !blank && Values.compare(v, value) < 0;
            case "<=":
                return !blank && Values.compare(v, value) <= 0;
            case "in":
                return inList(v);
            case "not in":
                // A null stored value is never found in the list, so not in matches it, unlike
                // SQL, where a NULL column fails NOT IN.
                return !inList(v);
            case "like":
                return Values.like(v, value);
            case "not like":
                return !Values.like(v, value);
            case "is null":
                return blank;
            case "is not null":
                return !blank;
            default:
                throw new IllegalArgumentException("QFilter: unknown compare " + cp);
        }
    }

    private static boolean blank(Object value) {
        Object p = Values.plain(value);
        return p == null || "".equals(p) || (p instanceof Number && ((Number) p).doubleValue() == 0) || Boolean.FALSE.equals(p);
    }

    private Collection<?> list() {
        if (sqlExpress) {
            if (sqlValues == null) {
                // The select runs once per filter object and its column is kept in sqlValues, so
                // this filter does not see later changes to those rows, unlike an SQL subquery,
                // which runs with each query.
                sqlValues = standin.Mirror.run(value.toString(), () -> standin.Sql.column(standin.Sql.app(), value.toString()));
            }
            return sqlValues;
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private boolean inList(Object v) {
        for (Object o : list()) {
            if (Values.plain(v) != null && Values.equal(v, o)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            sb.append(' ');
            if (sqlExpress) {
                sb.append('(').append(value).append(')');
            } else if ("in".equals(cp) || "not in".equals(cp)) {
                sb.append('(');
                int i = 0;
                for (Object o : list()) {
                    sb.append(i++ > 0 ? "," : "").append(literal(o));
                }
                sb.append(')');
            } else {
                sb.append(literal(value));
            }
        }
        String text = sb.toString();
        boolean hasOr = false;
        for (QFilterNest nest : nests) {
            if ("AND".equals(nest.op) && hasOr) {
                text = "(" + text + ")";
                hasOr = false;
            }
            hasOr |= "OR".equals(nest.op);
            text = text + " " + nest.op + " (" + nest.filter + ")";
        }
        return text;
    }

    private static String literal(Object o) {
        o = Values.plain(o);
        if (o == null) {
            return "null";
        }
        if (o instanceof Number || o instanceof Boolean) {
            return o.toString();
        }
        if (o instanceof Date) {
            o = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o);
        }
        return "'" + o.toString().replace("'", "''") + "'";
    }

    /** Stand-in for the platform's QFilterNest: an and/or joined filter. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** Reads QFilter.of text: or of ands of conditions or parenthesised groups. */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String text, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("\\s*('(?:[^']|'')*'|<>|!=|>=|<=|[=<>(),?]|[^\\s=<>!(),?']+)").matcher(text);
            int at = 0;
            while (m.find() && m.start() == at) {
                tokens.add(m.group(1));
                at = m.end();
            }
            if (!text.substring(at).trim().isEmpty()) {
                throw new IllegalArgumentException("QFilter.of: cannot read " + text);
            }
        }

        QFilter parse() {
            QFilter f = or();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("QFilter.of: unexpected " + tokens.get(pos));
            }
            return f;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : "";
        }

        private boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        private QFilter or() {
            QFilter f = and();
            while (accept("or")) {
                f.or(and());
            }
            return f;
        }

        private QFilter and() {
            QFilter f = term();
            while (accept("and")) {
                f.and(term());
            }
            return f;
        }

        private QFilter term() {
            if (accept("(")) {
                QFilter f = or();
                accept(")");
                return f;
            }
            String prop = tokens.get(pos++);
            if (accept("is")) {
                boolean not = accept("not");
                accept("null");
                return new QFilter(prop, not ? "is not null" : "is null", null);
            }
            String cp = tokens.get(pos++).toLowerCase(Locale.ROOT);
            if ("not".equals(cp)) {
                cp = "not " + tokens.get(pos++).toLowerCase(Locale.ROOT);
            }
            if (cp.endsWith("in")) {
                if (accept("?")) {
                    return new QFilter(prop, cp, params[param++]);
                }
                accept("(");
                if (peek().equalsIgnoreCase("select")) {
                    StringBuilder sql = new StringBuilder();
                    int depth = 0;
                    while (depth > 0 || !peek().equals(")")) {
                        String t = tokens.get(pos++);
                        depth += "(".equals(t) ? 1 : ")".equals(t) ? -1 : 0;
                        sql.append(t).append(' ');
                    }
                    accept(")");
                    return sqlExpress(prop, cp, sql.toString().trim());
                }
                List<Object> list = new ArrayList<>();
                while (!accept(")")) {
                    if (!accept(",")) {
                        list.add(value());
                    }
                }
                return new QFilter(prop, cp, list);
            }
            return new QFilter(prop, cp, value());
        }

        private Object value() {
            String t = tokens.get(pos++);
            if ("?".equals(t)) {
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1).replace("''", "'");
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                return Boolean.valueOf(t);
            }
            if (t.matches("-?\\d{1,18}")) {
                return Long.valueOf(t);
            }
            if (t.matches("-?\\d*\\.\\d+")) {
                return new java.math.BigDecimal(t);
            }
            return t;
        }
    }
}
