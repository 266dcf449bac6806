// Stand-in for the host platform's JSONUtils: JSON text to and from objects (fastjson); objects and arrays read
// as maps and lists come back as LinkedHashMap and ArrayList, as the platform's reader gives them.
package kd.bos.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public class JSONUtils {
    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> cls) throws IOException {
        if (cls == Map.class || cls == List.class || cls == Object.class) {
            return (T) plain(JSON.parse(json, Feature.OrderedField));
        }
        return JSON.parseObject(json, cls);
    }

    private static Object plain(Object v) {
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, plain(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        return v;
    }
}
