/*
 * Static string helpers for blank checks, trimming, joining, URL coding, number parsing and
 * truncation. Two families of blank checks sit side by side: isEmpty/isNotEmpty and
 * isNull/isNotNull. Both treat null and whitespace-only text as blank, and their Object forms go
 * through toString. The exception is isEmpty(Object), which asks a DynamicObjectCollection for its
 * own emptiness instead. The Collection, array and SQL-literal join variants all end in
 * join(Object[], int, String).
 */
package kd.imsc.dmw.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.CollectionUtils;

public class StringUtil {
    public static final String DOT = ".";
    public static final char DOT_CHAR = '.';
    public static final String EmptyString = "";
    public static final String COMMA = ",";

    private StringUtil() {

    }

    /**
     * Returns defaultValue both for null and for text that is blank after trimming; e.g. trim("
     * ", "n/a") gives "n/a" while trim(" x ", "n/a") gives "x".
     */
    public static String trim(String s, String defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        s = s.trim();
        return s.length() == 0 ? defaultValue : s;
    }


    public static final boolean isEmpty(final String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * A DynamicObjectCollection counts as empty by its element count, not by its toString form;
     * any other object is blank when it is null or its trimmed toString is empty.
     */
    public static final boolean isEmpty(final Object s) {
        if (s instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) s).isEmpty();
        }
        return s == null || s.toString().trim().length() == 0;
    }

    public static final boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }

    public static final boolean isNotEmpty(final Object s) {
        return !isEmpty(s);
    }

    /**
     * URL 编码
     *
     * @param s 原字符串
     * @return 编码后的字符串
     */
    public static final String urlEncode(String s) {
        String encodeStr = null;
        try {
            // Encodes as application/x-www-form-urlencoded with UTF-8, so a space becomes "+"; if
            // the checked encoding exception is thrown, the input is returned unchanged.
            encodeStr = URLEncoder.encode(s, StandardCharsets.UTF_8.name());
            return encodeStr;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * URL 解码
     *
     * @param s 原字符串
     * @return 解码后的字符串
     */
    public static final String urlDecode(String s) {
        String decodeStr = null;
        try {
            // Mirrors urlEncode: "+" decodes to a space, and the input comes back unchanged if the
            // encoding exception is thrown.
            decodeStr = URLDecoder.decode(s, StandardCharsets.UTF_8.name());
            return decodeStr;
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * True only when the array is non-null, non-empty and every element is non-blank; the loop
     * does not stop early but ANDs each element's result into result.
     */
    public static boolean areNotEmpty(String[] values) {
        boolean result = true;
        if (values == null || values.length == 0) {
            result = false;
        } else {
            for (String value : values) {
                result &= !isEmpty(value);
            }
        }
        return result;
    }

    /**
     * Appends delimiter after every element, then cuts the last one off by its length; with no
     * elements the builder stays empty and "" is returned. Null elements print as "null", e.g.
     * join("-", 1, null) gives "1-null".
     */
    public static String join(CharSequence delimiter, Object... elements) {
        StringBuilder sbStr = new StringBuilder();
        for (int i = 0; i < elements.length; i++) {
            sbStr.append(elements[i]).append(delimiter);
        }
        if (sbStr.length() > 0) {
            // drop the trailing delimiter
            sbStr.setLength(sbStr.length() - delimiter.length());
        }
        return sbStr.toString();
    }


    /**
     * Parses each string with Long.parseLong; a null or empty array yields an empty list, while a
     * non-numeric or null element throws NumberFormatException.
     */
    public static final List<Long> convertToLong(String[] strs) {
        int length = strs == null ? 0 : strs.length;
        List<Long> list = new ArrayList<>(length);
        if (length == 0) {
            return list;
        }

        for (int i = 0; i < length; i++) {
            list.add(Long.parseLong(strs[i]));
        }
        return list;
    }

    public static boolean isNull(String o) {
        return o == null || o.trim().equals("");
    }

    public static boolean isNull(Object o) {
        return o == null || isNull(o.toString());
    }

    public static boolean isNotNull(String o) {
        return o != null && o.trim().length() > 0;
    }

    public static final String toLowerCase(String o) {
        return isNotNull(o) ? o.toLowerCase() : o;
    }

    /**
     * Unlike the String overload, which returns null or blank input as it is, this one returns ""
     * for a null or blank object.
     */
    public static final String toLowerCase(Object o) {
        return isNotNull(o) ? o.toString().toLowerCase() : "";
    }

    public static boolean isNotNull(Object o) {
        return o != null && isNotNull(o.toString());
    }

    /**
     * Joins the whole array by passing its last index; an empty array gives maxIndex -1, which the
     * three-argument join turns into "".
     */
    public static String join(Object[] strs, String splitChar) {
        if (strs == null) {
            return "";
        }
        return join(strs, strs.length - 1, splitChar);
    }

    public static String join(Collection<?> c, String seperator) {
        if (CollectionUtils.isEmpty(c)) {
            return "";
        }
        Object[] objects = c.toArray();
        return StringUtil.join(objects, seperator);
    }

    /**
     * Wraps each element in single quotes for an SQL list and doubles embedded quotes; e.g. [a,
     * O'b] with "," gives 'a','O''b', and a null element becomes 'null'.
     */
    public static String joinToSql(List<String> c, String seperator) {
        if (CollectionUtils.isEmpty(c)) {
            return "";
        }
        Object[] objects = new Object[c.size()];
        for (int i = 0; i < c.size(); i++) {
            Object o = c.get(i);
            // escape embedded single quotes inside the SQL literal
            objects[i] = "'" + String.valueOf(o).replace("'", "''") + "'";
        }
        return join(objects, seperator);
    }

    /**
     * Joins strs[0..maxIndex] inclusive, with splitChar only between elements; maxIndex must be
     * below strs.length, and -1 means there is nothing to join.
     */
    public static String join(Object[] strs, int maxIndex, String splitChar) {
        if (strs == null) {
            return "";
        }
        if (maxIndex == -1) return "";

        StringBuilder b = new StringBuilder();
        int i = 0;
        while (true) {
            b.append(strs[i]);
            if (i == maxIndex) {
                return b.toString();
            }
            b.append(splitChar);
            i++;
        }
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b"; the list from Arrays.asList
     * is fixed-size, while input accepted by StringUtils.isNull yields a new empty ArrayList.
     */
    public static List<String> toList(String strs) {
        if (kd.bos.util.StringUtils.isNull(strs)) {
            return new ArrayList<String>(0);
        }
        return Arrays.asList(strs.split(COMMA));
    }

    public static String getEmptyString() {
        return EmptyString;
    }

    /**
     * Writes the message followed by one stack frame per line, each line ended by CRLF; a null
     * message is written as "null".
     */
    public static String getErrorMsg(Exception e) {
        StringBuilder builder = new StringBuilder();
        builder.append(e.getMessage()).append("\r\n");
        StackTraceElement[] traceElements = e.getStackTrace();
        for (StackTraceElement traceElement : traceElements) {
            builder.append(String.valueOf(traceElement)).append("\r\n");
        }
        return builder.toString();
    }

    /**
     * Walks back from the end while the character code is 32 or lower, so trailing spaces and
     * control characters such as tab and newline are dropped, e.g. "ab \t\n" gives "ab"; the same
     * string is returned when nothing was cut.
     */
    public static String rtrim(String s) {
        int l;
        if (s == null || s.length() < 1) return s;
        char[] c = s.toCharArray();
        for (l = s.length(); l > 0 && c[l - 1] <= 32; --l) {
        }
        return l < c.length ? s.substring(0, l) : s;
    }

    /**
     * 字符串太长处理  超过指定长度截取并添加...
     *
     * @param data   文本
     * @param length 最大长度
     * @return
     */
    public static String subDataDeal(String data, int length) {
        if (data == null) {
            return null;
        }

        // Keeps length - 3 characters so that, with the three dots added, the result is exactly
        // length long; e.g. 10 characters with length 8 give 5 characters plus "...".
        if (data.length() > length) {
            return data.substring(0, length - 3) + "...";
        } else {
            return data;
        }
    }

    /**
     * 依次拼接字符串
     */
    public static String strConnect(String... strs) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : strs) {
            stringBuilder.append(str);
        }
        return stringBuilder.toString();
    }

    /**
     * 去掉最后一个字符
     */
    public static String strDeleteLast(String param) {
        if (kd.bos.util.StringUtils.isEmpty(param)) {
            return param;
        }
        return param.substring(0, param.length() - 1);
    }

    /**
     * 把对象转换为字符串，先去除两端空格。如果为 null 或者处理完后为空字符串 "" ，则返回 null
     *
     * @param o
     * @return
     */
    public static String toString(Object o) {
        if (o == null) {
            return null;
        }
        // BigDecimal goes through toPlainString, so a value such as 1E+3 comes back as "1000"
        // rather than in scientific notation.
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        String s = o.toString();
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.length() == 0 ? null : s;

    }
}
