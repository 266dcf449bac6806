package kd.imsc.dmw.utils;

/**
 * 字符串判断。isBlank 与 StringUtil.isEmpty 相同（去空格后为空），isEmpty 只认 null 与 ""。
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isBlank(String s) {
        return StringUtil.isEmpty(s);
    }

    public static boolean isBlank(Object o) {
        return StringUtil.isEmpty(o);
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }
}
