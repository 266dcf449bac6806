// Stand-in for the host platform's SerializationUtils: JSON text to and from objects (fastjson), and Java
// serialization as Base64 text.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    /** Map keys are written as texts, as JSON has them. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls);
    }

    /** Java serialization of a value, as Base64 text. */
    public static String serializeToBase64(Object obj) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        byte[] bytes = java.util.Base64.getDecoder().decode(text);
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
