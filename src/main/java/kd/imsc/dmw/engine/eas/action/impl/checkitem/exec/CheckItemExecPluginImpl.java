/*
 * Runs a check item by creating a plugin instance from its class name and handing it the prepared
 * parameters; the plugin's CheckItemLog is returned unchanged.
 */
package kd.imsc.dmw.engine.eas.action.impl.checkitem.exec;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.IMigrateCheckItemPlugin;
import kd.imsc.dmw.utils.PluginInstanceUtil;

/**
 * 本地插件方式执行检查项
 */
public class CheckItemExecPluginImpl implements ICheckItemExec {

    private final String pluginName;

    private final CheckItemPluginParam param;

    public CheckItemExecPluginImpl(String pluginName, CheckItemPluginParam param) {
        this.pluginName = pluginName;
        this.param = param;
    }

    @Override
    public CheckItemLog doCheck() {
        // The cast throws ClassCastException if the named class does not implement
        // IMigrateCheckItemPlugin.
        IMigrateCheckItemPlugin checkPlugin = (IMigrateCheckItemPlugin) PluginInstanceUtil.newStrategy(pluginName);
        return checkPlugin.doExecute(param);
    }
}
