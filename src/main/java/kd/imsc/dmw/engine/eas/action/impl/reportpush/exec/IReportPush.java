/*
 * Performs one configured report push and returns its outcome log.
 */
package kd.imsc.dmw.engine.eas.action.impl.reportpush.exec;

import kd.imsc.dmw.engine.eas.core.log.ReportPushLog;

public interface IReportPush {
    ReportPushLog doReportPush();
}
