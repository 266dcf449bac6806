/*
 * Strategy for running one check item and returning its log; CheckItemExecPluginImpl is one
 * implementation.
 */
package kd.imsc.dmw.engine.eas.action.impl.checkitem.exec;

import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;

/**
 * 检查项执行方式
 */
public interface ICheckItemExec {

    CheckItemLog doCheck();
}
