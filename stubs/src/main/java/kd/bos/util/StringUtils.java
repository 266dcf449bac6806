// Stand-in for the host platform's kd.bos.util.StringUtils: plain string tests.
package kd.bos.util;

public class StringUtils {
    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for null or an empty text. */
    public static boolean isNull(String s) {
        return s == null || s.isEmpty();
    }
}
