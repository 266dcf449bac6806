// Stand-in for the host platform's kd.bos.util.StringUtils: plain string tests (those of kd.bos.dataentity.utils.StringUtils).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    public static String getEmpty() {
        return "";
    }

    /** True for null or an empty text. */
    public static boolean isNull(String s) {
        return isEmpty(s);
    }
}
