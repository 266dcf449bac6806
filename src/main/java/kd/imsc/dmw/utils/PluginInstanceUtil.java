/*
 * Creates an object from a class name through its no-argument constructor, turning any reflection
 * failure into DmwBizException.
 */
package kd.imsc.dmw.utils;

import kd.imsc.dmw.errorcode.DmwBizException;

/**
 * 按类名创建插件实例
 */
public class PluginInstanceUtil {

    private PluginInstanceUtil() {
    }

    /**
     * 以无参构造函数创建 className 的实例
     */
    public static Object newStrategy(String className) {
        try {
            // The class needs an accessible no-argument constructor; a missing class, a missing
            // constructor or a constructor that throws all arrive as ReflectiveOperationException.
            // The caller casts the returned Object.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DmwBizException("newStrategy error, class " + className + ": " + e, e);
        }
    }
}
