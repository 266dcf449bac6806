/*
 * Contract for check plugins, which CheckItemExecPluginImpl creates by class name and calls with a
 * CheckItemPluginParam.
 */
package kd.imsc.dmw.engine.eas.core.plugin;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;

/**
 * 检查项插件
 */
public interface IMigrateCheckItemPlugin {

    CheckItemLog doExecute(CheckItemPluginParam param);
}
