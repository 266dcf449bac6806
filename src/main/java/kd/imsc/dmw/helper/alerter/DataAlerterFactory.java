/*
 * Creates an alerter from a class name by casting whatever PluginInstanceUtil.newStrategy returns
 * to IDataAlerter.
 */
package kd.imsc.dmw.helper.alerter;

import kd.imsc.dmw.utils.PluginInstanceUtil;

/**
 * 按类名创建数据告警器
 */
public class DataAlerterFactory {

    private DataAlerterFactory() {
    }

    public static IDataAlerter getDataAlerterWithClassName(String className) {
        return (IDataAlerter) PluginInstanceUtil.newStrategy(className);
    }
}
