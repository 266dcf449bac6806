/*
 * Creates a data checker from a class name by casting the result of PluginInstanceUtil.newStrategy
 * to the raw IDataChecker type.
 */
package kd.imsc.dmw.helper.checker;

import kd.imsc.dmw.utils.PluginInstanceUtil;

/**
 * 按类名创建数据检查器
 */
public class DataCheckerBuilderFactory {

    private DataCheckerBuilderFactory() {
    }

    public static IDataChecker getDataCheckerWithClassName(String className) {
        return (IDataChecker) PluginInstanceUtil.newStrategy(className);
    }
}
