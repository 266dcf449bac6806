// The stand-in's value rules: how stored values compare, match and normalise (ids, numbers, dates, texts).
package standin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {
    private Values() {
    }

    /** A primary key as the store keys it: numbers and digit strings as Long, anything else as text. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,19}")) {
            try {
                return Long.valueOf((String) id);
            } catch (NumberFormatException e) {
                return id;
            }
        }
        return id;
    }

    /** True for null, 0 and an empty text: an id that is not set. */
    public static boolean emptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L) || "0".equals(id);
    }

    /** The plain value a comparison sees: a referenced object's id, a multi-language value's text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
                return new BigDecimal(s);
            }
        }
        return null;
    }

    public static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim().replace('T', ' ');
            try {
                if (s.length() == 10) {
                    return java.sql.Timestamp.valueOf(s + " 00:00:00");
                }
                return java.sql.Timestamp.valueOf(s.length() == 16 ? s + ":00" : s);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /** Compares two values: nulls first, then as numbers, dates or texts, whichever both can be. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean equal(Object a, Object b) {
        return compare(a, b) == 0;
    }

    public static boolean bool(Object v) {
        v = plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    /** SQL like: % any run of characters, _ one character. */
    public static boolean like(Object value, Object pattern) {
        value = plain(value);
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
    }
}
