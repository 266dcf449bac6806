/*
 * Push used for type "1" configurations by ReportPushCallable, running the shared upsert logic of
 * its base class unchanged.
 */
package kd.imsc.dmw.engine.eas.action.impl.reportpush.exec;

import kd.imsc.dmw.engine.eas.core.config.ReportPushConfig;
import kd.imsc.dmw.engine.eas.core.log.ReportPushLog;

public class EASFiReportPushImpl extends AbstractBcmReportEntity {

    public EASFiReportPushImpl(ReportPushConfig reportPushConfig) {
        super(reportPushConfig);
    }

    @Override
    public ReportPushLog doReportPush() {
        return super.doReportPush();
    }
}
