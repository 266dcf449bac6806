/*
 * Null-safe string tests in two strengths, plus a replace between two regex matches. The Object
 * overloads test the value's toString(). The blank variants delegate to StringUtil, so both
 * classes agree on what blank means.
 */
package kd.imsc.dmw.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // A non-String counts as empty when its toString() returns "". A String whose static type
        // is Object lands here and gives the same answer.
        return o == null || o.toString().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isBlank(String s) {
        // Delegated rather than reimplemented, so isBlank here and StringUtil.isEmpty can never
        // disagree.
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
        // Two nulls are equal; null and "" are not.
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    /**
     * 把 start 第一次匹配的结尾与其后 end 第一次匹配的开头之间的文本换成 replacement；
     * 任一没有匹配时原样返回。如 "select a from t" 以 select、" from" 为界换成 " count(1) as c"。
     */
    public static String replaceBetween(String s, Pattern start, Pattern end, String replacement) {
        Matcher startMatcher = start.matcher(s);
        if (!startMatcher.find()) {
            return s;
        }
        Matcher endMatcher = end.matcher(s);
        // find(int) resets the matcher and searches from that index, so the end match always lies
        // after the start match.
        if (!endMatcher.find(startMatcher.end())) {
            return s;
        }
        // Trace: in "select a from t", "select" ends at 6 and " from" is found at 8, so the result
        // is "select" + " count(1) as c" + " from t". Only the first " from" after the start is
        // used, even when the text between holds another one.
        return s.substring(0, startMatcher.end()) + replacement + s.substring(endMatcher.start());
    }
}
