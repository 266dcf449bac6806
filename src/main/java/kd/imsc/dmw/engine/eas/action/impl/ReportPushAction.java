/*
 * Turns the selected entries of one report push record into push configs, pushes them on a shared
 * pool and reports counts to the parent progress. buildConfigs reads the record, resolves each
 * entry's entity, year, period, currency and scene members within the record's model, and pairs
 * template ids with attachment sheet data. doExec submits all configs as one ReportPushCallable,
 * waits for its logs, tallies successes and failures, and marks its own progress complete. Any
 * error while building is written as failmsg and rethrown, so nothing is pushed.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.reportpush.ReportPushCallable;
import kd.imsc.dmw.engine.eas.core.config.ReportPushConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.ReportPushLog;
import kd.imsc.dmw.engine.eas.core.param.ReportPushRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.BalanceCheckDataHelper;
import kd.imsc.dmw.helper.eas.EasReportHelper;

/**
 * 报表推送动作：按推送记录分录构造推送配置（合并报表体系的维度成员、报表附件中各模板页的数据），
 * 并发推送到合并报表，回写推送结果 successmsg {successcount, allcount, failcount}，出错时 failmsg {failmsg}
 */
public class ReportPushAction extends AbstractMigrateAction {

    /**
     * 报表推送线程池
     */
    private static final ThreadPool POOL = ThreadPools.newCachedThreadPool("ReportPushExecutor", 4, 8);

    private final ReportPushRequestParam requestParam;

    /**
     * The progress must already belong to a parent MigrateProgress, because doExec writes custom
     * data through getParentProgress.
     */
    public ReportPushAction(MigrateContext executeContext, ReportPushRequestParam requestParam, ActionProgress progress) {
        super.setExecuteContext(executeContext);
        super.setProgress(progress);
        this.requestParam = requestParam;
    }

    @Override
    public void doExec() {
        List<ReportPushConfig> configs;
        try {
            configs = buildConfigs();
        } catch (Exception e) {
            Map<String, Object> failMsg = new HashMap<>(2);
            failMsg.put("failmsg", e.getMessage());
            // failmsg is written before the rethrow, so the task's custom data carries the reason
            // even though the action ends with an exception.
            getProgress().getParentProgress().feedbackCustData("failmsg", failMsg);
            // Business exceptions pass through unchanged. Anything else, such as an IOException
            // from reading attachments, is wrapped, so callers see one exception type.
            throw e instanceof DmwBizException ? (DmwBizException) e : new DmwBizException(e.getMessage(), e);
        }
        // 一条推送记录的分录在一个推送任务里推送：记录的进度和状态由各分录的结果累计而来，不能并发回写
        List<Future<List<ReportPushLog>>> futures = new ArrayList<>(1);
        // With no selected entries nothing is submitted and the loop is skipped, so 0 of 0 is
        // reported and the action still completes.
        if (!configs.isEmpty()) {
            futures.add(POOL.submit(new ReportPushCallable(configs, getExecuteContext())));
        }
        int successCount = 0;
        int failCount = 0;
        for (Future<List<ReportPushLog>> future : futures) {
            List<ReportPushLog> logs;
            try {
                // Blocks until the callable finishes; each returned log stands for one pushed
                // entry.
                logs = future.get();
            } catch (Exception e) {
                log.error("报表推送出错：", e);
                logs = Collections.emptyList();
                // A failed or interrupted task yields no logs and adds exactly one to failCount,
                // whatever number of entries it carried.
                failCount++;
            }
            for (ReportPushLog pushLog : logs) {
                if (pushLog.isSuccess()) {
                    successCount++;
                } else {
                    failCount++;
                }
            }
            getProgress().addComplete(1);
            // Example: three configs with logs success, success, fail give successcount 2,
            // allcount 3 and failcount 1. allcount is the number of configs, not the number of
            // logs.
            feedbackSuccessMsg(successCount, configs.size(), failCount);
        }
        // Written again after the loop so that the empty case also reports counts. With one
        // future, the same values are simply written twice.
        feedbackSuccessMsg(successCount, configs.size(), failCount);
        getProgress().complete();
    }

    private void feedbackSuccessMsg(int successCount, int allCount, int failCount) {
        Map<String, Object> successMsg = new HashMap<>(4);
        successMsg.put("successcount", successCount);
        successMsg.put("allcount", allCount);
        successMsg.put("failcount", failCount);
        getProgress().getParentProgress().feedbackCustData("successmsg", successMsg);
    }

    /**
     * 按推送记录分录构造推送配置
     */
    private List<ReportPushConfig> buildConfigs() throws java.io.IOException {
        long recordId = requestParam.getPushRecordId();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "dmw_reportpushrecord");
        String reportType = record.getString("reporttype");
        // 财务报表与合并报表的附件分别在各自表单的附件面板
        String reportFormId = "1".equals(reportType) ? "dmw_fi_report_eas" : "dmw_fi_mergereport_eas";
        String attachKey = "1".equals(reportType) ? "attachmentpanelap" : "rptdataattachment";
        long modelId = record.getLong("bcmmodelid");
        // A set removes duplicate ids. Going through String.valueOf and Long.valueOf accepts ids
        // that arrive as Integer, Long or String.
        Set<Long> entryIds = new java.util.HashSet<>();
        for (Object id : requestParam.getPushRecordEntryIdList()) {
            entryIds.add(Long.valueOf(String.valueOf(id)));
        }
        List<ReportPushConfig> configs = new ArrayList<>(entryIds.size());
        // Configs follow the order of the record's entries, not the request list. Requested ids
        // with no matching entry are ignored.
        for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
            long entryId = entry.getLong("id");
            if (!entryIds.contains(entryId)) {
                continue;
            }
            long reportId = entry.getLong("reportid");
            ReportPushConfig config = new ReportPushConfig(recordId, entryId, reportId, reportType);
            config.setModel(modelId);
            // Entity, year and period are matched by number and currency by name. Any member
            // missing from the model throws and aborts the whole build.
            config.setEntity(getMemberId("bcm_entitymembertree", modelId, "number", entry.getString("orgnumber")));
            config.setFyear(getMemberId("bcm_fymembertree", modelId, "number", entry.getString("yearnumber")));
            config.setPeriod(getMemberId("bcm_periodmembertree", modelId, "number", entry.getString("periodnumber")));
            config.setCurrency(getMemberId("bcm_currencymembertree", modelId, "name", entry.getString("currencyname")));
            // Scene passes no field, so getMemberId returns the first scene member the query finds
            // for the model.
            config.setScene(getMemberId("bcm_scenemembertree", modelId, null, null));
            // One timestamp per entry, so createtime and modifytime are equal.
            Date now = new Date();
            config.setCreator(RequestContext.get().getCurrUserId());
            config.setCreatetime(now);
            config.setModifytime(now);

            // 报表附件中与体系模板编码同名的页签数据
            Map<String, List<Map<String, Object>>> attachments =
                EasReportHelper.getAttachments(reportFormId, new Object[] {reportId}, attachKey, true);
            // The map is keyed by the report id as a string. A report with no attachment data
            // yields null, which stops the build with the report number in the message.
            Set<String> sheetNames = BalanceCheckDataHelper.getSheetNameMap(attachments).get(String.valueOf(reportId));
            if (sheetNames == null) {
                throw new DmwBizException(String.format(ResManager.loadKDString("报表%s无报表数据附件。",
                    "ReportPushAction_0", "imsc-dmw-platform"), entry.getString("reportnumber")));
            }
            // Filled in template-number order from the query's sort, and only with templates of
            // this model whose number equals a sheet name.
            Map<Long, String> templateIdMap = new LinkedHashMap<>(8);
            QFilter templateFilter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", sheetNames));
            for (DynamicObject template : QueryServiceHelper.query("bcm_templateentity", "id,number",
                templateFilter.toArray(), "number")) {
                templateIdMap.put(template.getLong("id"), template.getString("number"));
            }
            config.setSpreadjsonList(
                BalanceCheckDataHelper.getSpreadjsonList(String.valueOf(reportId), attachments, templateIdMap));
            configs.add(config);
        }
        return configs;
    }

    /**
     * 合并体系下的维度成员id；field为空时取体系下的第一个成员
     */
    private long getMemberId(String memberEntity, long modelId, String field, String value) {
        QFilter filter = new QFilter("model", "=", modelId);
        // Without a field only the model filter applies, which is how scene is looked up.
        if (field != null) {
            filter.and(new QFilter(field, "=", value));
        }
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "id", filter.toArray());
        // When no member matches, the message shows the searched value, or the member entity name
        // when no value was given.
        if (member == null) {
            throw new DmwBizException(String.format(ResManager.loadKDString("合并体系中不存在维度成员：%s",
                "ReportPushAction_1", "imsc-dmw-platform"), value == null ? memberEntity : value));
        }
        return member.getLong("id");
    }
}
