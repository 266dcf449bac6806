/*
 * Strategy for carrying out one repair and reporting its status, counts and detail as a
 * RepairResponse.
 */
package kd.imsc.dmw.engine.eas.action.impl.repair;

import kd.imsc.dmw.engine.eas.core.model.RepairResponse;

/**
 * 修复执行方式
 */
public interface IRepairExec {

    RepairResponse doRepair();
}
