/*
 * Reads values from a DynamicObject without throwing when the object, the field or a referenced
 * object is missing. Instead it returns "", 0 or null. Reference fields go through getRefPk: when
 * the field holds a DynamicObject it yields that object's primary key, otherwise the raw value.
 * toLong then turns the value into a long, so getPkValue, getPkId and getStrPkValue all follow one
 * path. The class also wraps the platform calls that create a new object and draw a number from an
 * entity's code rule, and it splits multi-select combo text.
 */
package kd.imsc.dmw.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * DynamicObject 取值工具，对象为空时不抛异常
 */
public class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /**
     * 字段文本值，对象或值为空时返回空串
     */
    public static String getString(DynamicObject obj, String key) {
        if (obj == null) {
            return "";
        }
        String value = obj.getString(key);
        // obj.getString can give null for an unset field; mapping it to "" lets callers compare or
        // concatenate without a null check.
        return value == null ? "" : value;
    }

    /**
     * 引用字段 refKey 所引用对象的 prop 字段文本值
     */
    public static String getDynamicObjectStringValue(DynamicObject obj, String refKey, String prop) {
        // Nulls are handled at two levels: a null obj returns "" here, and an unset refKey passes
        // null into getString, which also returns "".
        return obj == null ? "" : getString(obj.getDynamicObject(refKey), prop);
    }

    public static Date getDate(DynamicObject obj, String key) {
        // Unlike the other getters there is no default: a missing object gives null, as an empty
        // date field does.
        return obj == null ? null : obj.getDate(key);
    }

    /**
     * 对象主键，对象或主键为空时为 0
     */
    public static long getPkValue(DynamicObject obj) {
        // toLong maps a null or "" key to 0; a text key such as " 123 " is trimmed and parsed to
        // 123, and text that is not a number makes Long.parseLong throw NumberFormatException.
        return obj == null ? 0L : toLong(obj.getPkValue());
    }

    /**
     * 引用字段 refKey 所引用对象的主键，为空时为 0
     */
    public static long getPkValue(DynamicObject obj, String refKey) {
        Long pk = getPkId(obj, refKey);
        // 0 stands for no reference, so a referenced object whose key really is 0 cannot be told
        // apart from an unset field.
        return pk == null ? 0L : pk;
    }

    /**
     * 字段 key 的值（引用字段取被引用对象的主键）转为 Long，为空时为 null
     */
    public static Long getPkId(DynamicObject obj, String key) {
        Object value = getRefPk(obj, key);
        // Because getRefPk already swapped a reference for its key, a plain numeric field works
        // too: a value of 5 gives 5L, while null or "" gives null.
        return value == null || "".equals(value) ? null : toLong(value);
    }

    /**
     * 引用字段 refKey 所引用对象的主键文本，为空时为空串
     */
    public static String getStrPkValue(DynamicObject obj, String refKey) {
        Object value = getRefPk(obj, refKey);
        // No numeric conversion here: a key of 5L comes back as "5".
        return value == null ? "" : value.toString();
    }

    /**
     * 多选下拉值（如 ",A,B,"）中的各项
     */
    public static Set<String> getMulcomboSet(String value) {
        if (StringUtil.isEmpty(value)) {
            return Collections.emptySet();
        }
        // Example ",A,B,A," splits to "", "A", "B", "A"; the empties are filtered and
        // LinkedHashSet drops the second A while keeping first-seen order, giving [A, B]. Empty
        // input gets the immutable Collections.emptySet instead, so callers must not add to the
        // result.
        return Arrays.stream(value.split(",")).filter(StringUtil::isNotEmpty)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static DynamicObject buildDynamicObject(String entityNumber) {
        return BusinessDataServiceHelper.newDynamicObject(entityNumber);
    }

    /**
     * 按实体的编码规则生成编码
     */
    public static String autoNumber(DynamicObject obj, String entityNumber, String orgId) {
        // The helper takes the entity number first, then the object the rule is applied to, then
        // the org id, an order unlike this method's own parameters.
        return CodeRuleServiceHelper.getNumber(entityNumber, obj, orgId);
    }

    private static Object getRefPk(DynamicObject obj, String key) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(key);
        // A reference field holds the loaded DynamicObject, so its key is taken; any other value,
        // such as a plain id or text, is returned as it is.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static long toLong(Object value) {
        // Only null and the exact empty String map to 0; whitespace-only text reaches
        // Long.parseLong after trim and throws.
        if (value == null || "".equals(value)) {
            return 0L;
        }
        // Any Number is accepted; a decimal key loses its fraction, because longValue truncates
        // (12.9 becomes 12).
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }
}
