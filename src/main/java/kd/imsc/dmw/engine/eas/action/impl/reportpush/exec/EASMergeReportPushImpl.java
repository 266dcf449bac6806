/*
 * Push used for type "2" configurations by ReportPushCallable, likewise running the base class's
 * shared upsert logic without changes.
 */
package kd.imsc.dmw.engine.eas.action.impl.reportpush.exec;

import kd.imsc.dmw.engine.eas.core.config.ReportPushConfig;
import kd.imsc.dmw.engine.eas.core.log.ReportPushLog;

public class EASMergeReportPushImpl extends AbstractBcmReportEntity {

    public EASMergeReportPushImpl(ReportPushConfig reportPushConfig) {
        super(reportPushConfig);
    }

    @Override
    public ReportPushLog doReportPush() {
        return super.doReportPush();
    }
}
