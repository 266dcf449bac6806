/*
 * Runs one batch of report push configurations as a Callable task and records the outcome on the
 * push record bill. call() checks the shared MigrateContext for termination and marks the record
 * and its entries with status "2". doExcute() then sends each configuration, by its EAS report
 * type, to a push implementation and collects one ReportPushLog per configuration. The logs are
 * written back to the record entries, and the bill status is then derived from those entries. Any
 * exception instead sets the bill to status "4" with the error text. The push record id comes from
 * the first configuration, so the list must not be empty.
 */
package kd.imsc.dmw.engine.eas.action.impl.reportpush;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.action.impl.reportpush.exec.EASFiReportPushImpl;
import kd.imsc.dmw.engine.eas.action.impl.reportpush.exec.EASMergeReportPushImpl;
import kd.imsc.dmw.engine.eas.action.impl.reportpush.exec.IReportPush;
import kd.imsc.dmw.engine.eas.core.config.ReportPushConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.ReportPushLog;
import kd.imsc.dmw.helper.BalanceCheckDataHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;

public class ReportPushCallable implements Callable<List<ReportPushLog>> {
    private static final Log logger = LogFactory.getLog(ReportPushCallable.class);
    /**
     * Shared migration context, read for the termination flag and for the task id written to the
     * bill.
     */
    private MigrateContext context;
    private List<ReportPushConfig> reportPushConfigList;

    public ReportPushCallable(List<ReportPushConfig> reportPushConfig, MigrateContext context) {
        this.reportPushConfigList = reportPushConfig;
        this.context = context;
    }

    @Override
    public List<ReportPushLog> call() {
        List<ReportPushLog> reportPushLogList = new ArrayList<>(16);
        try {
            // When the task is already terminated, no push runs, and a single failed log with
            // entry id 0 stands for the whole batch.
            if (context.isTerminate()) {
                String msg = ResManager.loadKDString("已终止", "ReportPushCallable_0", "imsc-dmw-platform");
                reportPushLogList.add(new ReportPushLog(reportPushConfigList.get(0).getPushRecordId(), 0, false, msg));
            }else {
                //更新单据上的状态执行中
                updatePushRecordBill(reportPushConfigList, "2", StringUtils.getEmpty(),true);
                reportPushLogList.addAll(doExcute());
            }
            //修改执行情况
            EasReportHelper.updatePushRecordEntry(reportPushLogList);
            //更新单据状态
            EasReportHelper.updatePushRecordBillStatusByEntry(reportPushConfigList.get(0).getPushRecordId());
        } catch (Exception e) {
            logger.error("执行报表推送错误,", e);
            // The exception message, or the class name when the message is null, becomes the
            // bill's error; entries are not updated on this path, and any logs gathered before the
            // failure are still returned.
            String msg = e.getMessage()== null ? e.getClass().getName(): e.getMessage();
            updatePushRecordBill(reportPushConfigList, "4", msg, false);
        }
        return reportPushLogList;
    }

    private List<ReportPushLog> doExcute(){
        List<ReportPushLog> reportPushLogList = new ArrayList<>(16);
        // Termination is read again here; if it is set, an empty list comes back and no entry gets
        // a log.
        if (!context.isTerminate()) {
            for (ReportPushConfig reportPushConfig : reportPushConfigList) {
                // This default log is failed with an empty message, and it is kept for any report
                // type other than "1" or "2".
                ReportPushLog reportPushLog = new ReportPushLog(reportPushConfig.getPushRecordId(), reportPushConfig.getPushRecordEntryId(),
                        false, StringUtils.getEmpty());
                if ("1".equals(reportPushConfig.getEasReportType())) {
                    IReportPush repairExec = new EASFiReportPushImpl(reportPushConfig);
                    reportPushLog = repairExec.doReportPush();
                } else if ("2".equals(reportPushConfig.getEasReportType())) {
                    IReportPush repairExec = new EASMergeReportPushImpl(reportPushConfig);
                    reportPushLog = repairExec.doReportPush();
                }
                reportPushLogList.add(reportPushLog);
            }
        }
        return reportPushLogList;
    }

    /**
     * 更新推送记录单据的状态、错误信息和进度，可选同时更新分录状态
     */
    private void updatePushRecordBill(List<ReportPushConfig> reportPushConfigList, String status,String errorMsg,boolean isUpdateEntry) {
        DynamicObject newDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        String recordTableName = newDynObj.getDynamicObjectType().getAlias();
        // Only the first configuration's record id is used, while the entries updated below come
        // from every configuration.
        long pushRecordId = reportPushConfigList.get(0).getPushRecordId();
        QFilter filter = new QFilter("id","=",pushRecordId);
        // The query joins the header with its entries, so one row comes back per entry.
        DynamicObjectCollection recordDynObjColl = QueryServiceHelper.query("dmw_reportpushrecord",String.join(",","pushstatus","entryentity.pushsubstatus"),filter.toArray());
        long count = recordDynObjColl.stream().filter(o -> "3".equals(o.getString("entryentity.pushsubstatus"))).count();
        // Progress is the number of entries with substatus "3" over all returned rows, e.g. two of
        // five rows with "3" gives "2/5".
        String pushgrogress = count+ "/" + recordDynObjColl.size();

        StringBuilder updateSql = new StringBuilder();
        updateSql.append(" update ").append(recordTableName).append(" set fpushstatus=?,ferrorinfo=?,ferrorinfo_tag=?,fpushgrogress=?,fserviceid=?,ftraceid=? where fid =? ");
        // ferrorinfo receives the message cut to 500 by subDataDeal, while ferrorinfo_tag keeps
        // the full text.
        String msg = StringUtil.subDataDeal(errorMsg, 500);
        BalanceCheckDataHelper.execute(DBRoute.of("imsc"), updateSql.toString(), new Object[]{
                status, msg, errorMsg, pushgrogress, context.getTaskId(), RequestContext.get().getTraceId(), pushRecordId
        });
        if (isUpdateEntry){
            updateSql.setLength(0);
            String recordEntryTableName = newDynObj.getDynamicObjectCollection("entryentity").getDynamicObjectType().getAlias();
            // The status is written into the SQL text, and the IN list gets one placeholder per
            // configuration, e.g. three configurations give three placeholders.
            updateSql.append(" update ").append(recordEntryTableName).append(" set fpushsubstatus='").append(status).append("' where fentryid IN ").append(CommonUtils.getSqlInStr(reportPushConfigList.size()));
            List<Object[]> paramsList = new ArrayList<>();
            // All entry ids go into one parameter array, so the batch runs the statement once.
            paramsList.add(reportPushConfigList.stream().map(ReportPushConfig::getPushRecordEntryId).toArray());
            BalanceCheckDataHelper.executeBatch(DBRoute.of("imsc"), updateSql.toString(), paramsList);
        }
    }

}
