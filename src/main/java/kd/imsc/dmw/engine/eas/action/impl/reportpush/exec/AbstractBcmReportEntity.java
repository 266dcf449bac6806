/*
 * Upserts one bcm_reportentity bill per template of a push configuration and sums up the result in
 * a ReportPushLog. doReportPush() delegates to saveReportData(). For each template, that method
 * calls findExistBillId() to look up a bill with the same model, entity, scene, year, period,
 * currency and template. It then loads that bill or creates a new one, copies the configuration
 * fields onto it and saves it. Failures do not stop the loop; their details are collected and make
 * the log unsuccessful.
 */
package kd.imsc.dmw.engine.eas.action.impl.reportpush.exec;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.dmw.engine.eas.core.config.ReportPushConfig;
import kd.imsc.dmw.engine.eas.core.log.ReportPushLog;
import kd.imsc.dmw.utils.CommonUtils;

public abstract class AbstractBcmReportEntity implements IReportPush {

    /**
     * Source of every written field and of the lookup keys, shared by all templates in the loop.
     */
    private ReportPushConfig reportPushConfig;
    public AbstractBcmReportEntity(ReportPushConfig reportPushConfig){
        this.reportPushConfig = reportPushConfig;
    }

    @Override
    public ReportPushLog doReportPush() {

        // 循环保存bcm_reportentity
        ReportPushLog reportPushLog = saveReportData();

        return reportPushLog;
    }

    /**
     * 保存bcm_reportentity
     */
    private ReportPushLog saveReportData(){
        // Each map is read for its first key as the template id and its first value as the
        // spreadsheet JSON, so an empty map throws NoSuchElementException.
        List<Map<Long, String>> spreadjsonList = reportPushConfig.getSpreadjsonList();
        // A set keeps the saved bill ids distinct, and the order of the joined ids is not defined.
        Set<String> rptIdSet = new HashSet<>(spreadjsonList.size());
        StringBuilder msgBuilder = new StringBuilder();
        for (Map<Long, String> spreadjsonMap : spreadjsonList) {
            long templateId = spreadjsonMap.keySet().iterator().next();
            long billId = findExistBillId(templateId);
            DynamicObject billData ;
            // Zero means no bill matched, so a new one is created; otherwise the existing bill is
            // loaded and its fields are overwritten.
            if (billId == 0){
                billData = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
            }else {
                billData = BusinessDataServiceHelper.loadSingle(billId, "bcm_reportentity");
            }

            // 赋值字段
            billData.set("model",reportPushConfig.getModel());
            billData.set("fyear",reportPushConfig.getFyear());
            billData.set("period",reportPushConfig.getPeriod());
            billData.set("scene",reportPushConfig.getScene());
            billData.set("currency",reportPushConfig.getCurrency());
            billData.set("entity",reportPushConfig.getEntity());
            billData.set("template", templateId);
            billData.set("spreadjson", spreadjsonMap.values().iterator().next());
            billData.set("reportstatus", reportPushConfig.getReportstatus());
            billData.set("creator", reportPushConfig.getCreator());
            billData.set("createtime", reportPushConfig.getCreatetime());
            // The modifier is the user running the push, not a value taken from the configuration.
            billData.set("modifier", RequestContext.get().getCurrUserId());
            billData.set("modifytime", reportPushConfig.getModifytime());
            billData.set("sendbacktimes", reportPushConfig.getSendbacktimes());
            billData.set("committimes", reportPushConfig.getCommittimes());
            billData.set("data", reportPushConfig.getData());
            billData.set("reporttype", reportPushConfig.getReporttype());
            billData.set("committime", reportPushConfig.getCommittime());
            billData.set("firstcommittime", reportPushConfig.getFirstcommittime());
            billData.set("completer", reportPushConfig.getCompleter());
            billData.set("commitor", reportPushConfig.getCommitor());
            billData.set("completetime", reportPushConfig.getCompletetime());
            billData.set("description", reportPushConfig.getDescription());

            // 保存数据
            OperationResult optResult = OperationServiceHelper.executeOperate("save", "bcm_reportentity",
                    new DynamicObject[]{billData},
                    CommonUtils.getOperateOption(true, false));
            // A failed save only appends its error detail, and the loop goes on to the next
            // template.
            if (!optResult.isSuccess()) {
                msgBuilder.append(CommonUtils.getErrDetail(optResult));
            } else {
                // If the object still reads id 0 after saving, the first successful primary key
                // from the operation result is used instead.
                billId = billData.getLong("id");
                if (billId == 0 && !CommonUtils.isNull(optResult.getSuccessPkIds())) {
                    billId = Long.parseLong(optResult.getSuccessPkIds().get(0).toString());
                }
                // 记录每个模板对应的报表id
                rptIdSet.add(String.valueOf(billId));
            }
        }

        // 推送日志
        ReportPushLog reportPushLog = new ReportPushLog(reportPushConfig.getPushRecordId(),
                reportPushConfig.getPushRecordEntryId(), msgBuilder.length() == 0, msgBuilder.toString());
        // 记录保存成功的报表id
        reportPushLog.setBcmReportIds(String.join(",", rptIdSet));
        reportPushLog.setEasReportId(reportPushConfig.getEasReportId());
        reportPushLog.setEasReportType(reportPushConfig.getEasReportType());

        // The log is successful only when no template save failed; with no templates it is
        // successful and carries an empty id list.
        return reportPushLog;
    }

    /**
     * 查询存在的报表id
     */
    private long findExistBillId(long templateId){
        // Every key except model is converted with Long.valueOf before comparison.
        QFilter filter = new QFilter("model","=",reportPushConfig.getModel());
        filter.and(new QFilter("entity","=",Long.valueOf(reportPushConfig.getEntity())));
        filter.and(new QFilter("scene","=",Long.valueOf(reportPushConfig.getScene())));
        filter.and(new QFilter("fyear","=",Long.valueOf(reportPushConfig.getFyear())));
        filter.and(new QFilter("period","=",Long.valueOf(reportPushConfig.getPeriod())));
        filter.and(new QFilter("currency","=",Long.valueOf(reportPushConfig.getCurrency())));
        filter.and(new QFilter("template","=",Long.valueOf(templateId)));
        DynamicObject dynObj = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[]{filter});
        // Returns 0 when no bill matches, which saveReportData reads as a signal to create a new
        // bill.
        return dynObj !=null ? dynObj.getLong("id"):0;
    }

}
