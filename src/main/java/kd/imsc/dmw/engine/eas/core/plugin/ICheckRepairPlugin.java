/*
 * Contract for repair plugins: take a RepairPluginParam and return a RepairResponse with status,
 * counts and detail.
 */
package kd.imsc.dmw.engine.eas.core.plugin;

import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;

/**
 * 检查项修复插件
 */
public interface ICheckRepairPlugin {

    RepairResponse doExecute(RepairPluginParam param);
}
