// Stand-in for the host platform's JSONUtils: JSON text to and from objects (fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }

    public static <T> T cast(String json, Class<T> cls) throws IOException {
        return JSON.parseObject(json, cls);
    }
}
