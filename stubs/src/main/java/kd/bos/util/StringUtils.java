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

    /** True for null, an empty array or an array of only null or empty strings. */
    public static boolean isNull(String[] strs) {
        if (strs == null) {
            return true;
        }
        for (String s : strs) {
            if (s != null && !s.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
