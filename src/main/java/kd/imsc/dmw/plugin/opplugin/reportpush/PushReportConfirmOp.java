/*
 * Builds and saves one report push record from a confirmation entity, after checking that the
 * chosen bcm_model exists. The reporttype option variable selects the source. "1" reads financial
 * reports from dmw_fi_report_eas, and "2" reads merged reports from dmw_fi_mergereport_eas. In
 * both cases the reportIds option variable lists the report ids. Each queried report becomes one
 * entry line of a new dmw_reportpushrecord. After a successful save, the record key and its entry
 * ids are written back into the operation option for later steps to read. Any failure is added to
 * this operation's result instead of being thrown.
 */
package kd.imsc.dmw.plugin.opplugin.reportpush;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.opplugin.AbstractImbdOp;

/**
 * @description 报表推送确认操作插件
 */
public class PushReportConfirmOp extends AbstractImbdOp {

    /**
     * Runs after the transaction and follows this order: validate the model, query the reports,
     * build the record, save it, then publish the ids. Each failed step adds an error and stops,
     * so the ids are only published after a successful save.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Only the first data entity is read, so the operation expects one confirmation entity per
        // call.
        DynamicObject confirmDataDynObj = e.getDataEntities()[0];
        long modelId = confirmDataDynObj.getLong("bcmmodelid");
        String modelNumber = confirmDataDynObj.getString("bcmmodelnumber");
        // 校验当前体系
        String result = validateModel(modelId, modelNumber);
        // validateModel returns an empty string when the model exists. Any other text becomes an
        // error, and nothing is queried or saved.
        if (StringUtil.isNotEmpty(result)) {
            OperateErrorInfo errorInfo = new OperateErrorInfo("validateErrorCode", ErrorLevel.Error, 0);
            errorInfo.setMessage(result);
            this.getOperationResult().addErrorInfo(errorInfo);
            return;
        }

        // The reporttype variable must be present, because switching on a null String throws
        // NullPointerException. Values other than "1" and "2" fall to the default branch and do
        // nothing.
        String reportType = this.getOption().getVariableValue("reporttype");
        switch(reportType){
            case "1": {
                // 初始化推送汇总信息
                DynamicObjectCollection fiReportDynObjColl = queryEasFiReportColl();
                // When CommonUtils.isNull judges the query result empty, no record is built and
                // the error asks the user to reselect data.
                if (CommonUtils.isNull(fiReportDynObjColl)) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("validateErrorCode", ErrorLevel.Error, 0);
                    errorInfo.setMessage(ResManager.loadKDString("EAS财务报表数据不存在，请重新选择数据再推送。", "PushReportConfirmOp_0", "imsc-dmw-platform"));
                    this.getOperationResult().addErrorInfo(errorInfo);
                    return;
                }
                DynamicObject recordDynObj = createReportPushRecordByFi(confirmDataDynObj, fiReportDynObjColl);
                // 保存推送记录
                OperationResult optResult = OperationServiceHelper.executeOperate("save", "dmw_reportpushrecord",
                        new DynamicObject[]{recordDynObj}, CommonUtils.getOperateOption(true));
                // A failed save merges its errors into this operation's result and leaves
                // pushRecordId and pushRecordEntryIdList unset.
                if (!optResult.isSuccess()) {
                    this.getOperationResult().mergeOperateResult(optResult);
                    break;
                }
                // 传输推送记录主键ID
                operateOption.setVariableValue("pushRecordId", recordDynObj.getPkValue().toString());
                // The entry ids keep the entry order, which follows the query's sort. They are
                // serialized to a JSON array, for example [11,12,13] for three entries.
                List<Long> recordEntryIdList = recordDynObj.getDynamicObjectCollection("entryentity").stream()
                        .map(o -> o.getLong("id")).collect(Collectors.toList());
                // 传输推送记录明细ID
                operateOption.setVariableValue("pushRecordEntryIdList", SerializationUtils.toJsonString(recordEntryIdList));
                break;
            }
            case "2": {
                // 初始化推送汇总信息
                DynamicObjectCollection mergeReportDynObjColl = queryEasMergeReportColl();
                if (CommonUtils.isNull(mergeReportDynObjColl)) {
                    OperateErrorInfo errorInfo = new OperateErrorInfo("validateErrorCode", ErrorLevel.Error, 0);
                    errorInfo.setMessage(ResManager.loadKDString("EAS合并报表数据不存在，请重新选择数据再推送。", "PushReportConfirmOp_1", "imsc-dmw-platform"));
                    this.getOperationResult().addErrorInfo(errorInfo);
                    return;
                }
                DynamicObject mergePushecordDynObj = createReportPushRecordByMerge(confirmDataDynObj, mergeReportDynObjColl);

                OperationResult pushOptResult = OperationServiceHelper.executeOperate("save", "dmw_reportpushrecord",
                        new DynamicObject[]{mergePushecordDynObj}, CommonUtils.getOperateOption(true));
                if (!pushOptResult.isSuccess()) {
                    this.getOperationResult().mergeOperateResult(pushOptResult);
                    break;
                }
                // 传输推送记录主键ID
                operateOption.setVariableValue("pushRecordId", mergePushecordDynObj.getPkValue().toString());
                List<Long> recordEntryIdList = mergePushecordDynObj.getDynamicObjectCollection("entryentity").stream()
                        .map(o -> o.getLong("id")).collect(Collectors.toList());
                // 传输推送记录明细ID
                operateOption.setVariableValue("pushRecordEntryIdList", SerializationUtils.toJsonString(recordEntryIdList));
                break;
            }
            default:break;
        }

    }

    /**
     * 按主键ID数组查询EAS报表数据
     */
    private DynamicObjectCollection queryEasFiReportColl() {
        // reportIds must hold a JSON array of ids, and it is decoded into a raw List. Every report
        // whose id is in that list is returned.
        List<Long> reportIdList = (List<Long>) SerializationUtils.fromJsonString(getOption().getVariableValue("reportIds"), List.class);
        String selectFields = String.join(",", "id", "number", "name", "org.id", "org.number",
                "org.name", "reportcycle", "reportyear", "reportperiod", "reporttime", "currency.name", "template");

        QFilter filter = new QFilter("id", "in", reportIdList);

        // The sort puts the newest reporttime first, then orders by org name and report number.
        // This order fixes the entry seq values assigned when the record is built.
        return QueryServiceHelper.query("dmw_fi_report_eas", selectFields,
                filter.toArray(), "reporttime desc,org.name asc,number asc");
    }

    /**
     * 创建报表推送记录（EAS财务报表）
     * @param confirmDataDynObj 体系信息
     * @param reportDynObjColl 查询到的EAS报表数据
     */
    private DynamicObject createReportPushRecordByFi(DynamicObject confirmDataDynObj, DynamicObjectCollection reportDynObjColl) {
        // Builds the record in memory only, and saving it is left to the caller. The header copies
        // the model id, number and name from the confirmation entity and stamps the current user
        // as creator.
        DynamicObject recordDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        recordDynObj.set("reporttype", "1");
        recordDynObj.set("bcmmodelid", confirmDataDynObj.getString("bcmmodelid"));
        recordDynObj.set("bcmmodelnumber", confirmDataDynObj.getString("bcmmodelnumber"));
        recordDynObj.set("bcmmodelname", confirmDataDynObj.getString("bcmmodelname"));
        recordDynObj.set("pushstatus", "1");
        // The progress text starts at zero done out of the report count. For example, 3 reports
        // give "0/3".
        recordDynObj.set("pushgrogress", String.format("0/%s", reportDynObjColl.size()));
        recordDynObj.set("creator", RequestContext.get().getCurrUserId());
        DynamicObjectCollection recordEntryColl = recordDynObj.getDynamicObjectCollection("entryentity");
        // seq counts from 1 in query order, so the first report gets seq 1 and the third gets seq
        // 3.
        int seq = 1;
        for(DynamicObject reportDynObj : reportDynObjColl){
            DynamicObject recordEntryDynObj = recordEntryColl.addNew();
            // 序号
            recordEntryDynObj.set("seq", seq++);
            recordEntryDynObj.set("reportnumber", reportDynObj.getString("number"));
            recordEntryDynObj.set("periodname", reportDynObj.getString("reporttime"));
            recordEntryDynObj.set("templatename", reportDynObj.getString("template"));
            recordEntryDynObj.set("pushsubstatus", "1");

            long reportId = reportDynObj.getLong("id");
            recordEntryDynObj.set("reportid", reportId);
            recordEntryDynObj.set("orgname", reportDynObj.getString("org.name"));
            recordEntryDynObj.set("orgnumber", reportDynObj.getString("org.number"));
            recordEntryDynObj.set("reportcycle", reportDynObj.getString("reportcycle"));
            recordEntryDynObj.set("reportname", reportDynObj.getString("name"));
            // The year code is "FY" followed by the reportyear integer.
            String yearNumber = "FY" + reportDynObj.getInt("reportyear");
            int period = reportDynObj.getInt("reportperiod");
            // Periods below 10 are zero-padded to two digits: period 3 gives "M_M03", period 11
            // gives "M_M11", and period 0 gives "M_M00".
            String periodNumber = "M_M" + period;
            if (period < 10) {
                periodNumber = "M_M0" + period;
            }
            recordEntryDynObj.set("yearnumber", yearNumber);
            recordEntryDynObj.set("periodnumber", periodNumber);
            recordEntryDynObj.set("currencyname", reportDynObj.getString("currency.name"));

        }

        return recordDynObj;
    }

    /**
     * 按主键ID数组查询EAS合并报表数据
     */
    private DynamicObjectCollection queryEasMergeReportColl(){
        // Reads the same reportIds variable as the financial query but targets the merged report
        // entity, with its own field names such as orgmergenumber and periodtype.
        List<Long> reportIdList = (List<Long>) SerializationUtils.fromJsonString(getOption().getVariableValue("reportIds"), List.class);
        String selectFields = String.join(",", "id", "number", "name", "orgmergenumber", "orgmergename", "periodtype",
                "year", "period", "periodname", "currencyid.name", "orgtreename", "templatename");

        QFilter filter = new QFilter("id", "in", reportIdList);

        // The sort puts periodname descending first, then merge org number and name, org tree
        // number and report number. This order fixes the entry seq values.
        return QueryServiceHelper.query("dmw_fi_mergereport_eas", selectFields,
                filter.toArray(), "periodname desc,orgmergenumber asc,orgmergename asc,orgtreenumber asc,number asc");
    }

    /**
     * 创建报表推送记录（EAS合并报表）
     */
    private DynamicObject createReportPushRecordByMerge(DynamicObject confirmDataDynObj, DynamicObjectCollection reportDynObjColl){
        // Mirrors createReportPushRecordByFi with reporttype "2", but fills the entries from the
        // merged report fields. orgmergename and orgmergenumber go into the org columns,
        // periodtype into reportcycle, and orgtreename is also copied.
        DynamicObject recordDynObj = BusinessDataServiceHelper.newDynamicObject("dmw_reportpushrecord");
        recordDynObj.set("reporttype", "2");
        recordDynObj.set("bcmmodelid", confirmDataDynObj.getString("bcmmodelid"));
        recordDynObj.set("bcmmodelnumber", confirmDataDynObj.getString("bcmmodelnumber"));
        recordDynObj.set("bcmmodelname", confirmDataDynObj.getString("bcmmodelname"));
        recordDynObj.set("pushstatus", "1");
        recordDynObj.set("pushgrogress", String.format("0/%s", reportDynObjColl.size()));
        recordDynObj.set("creator", RequestContext.get().getCurrUserId());
        DynamicObjectCollection recordEntryColl = recordDynObj.getDynamicObjectCollection("entryentity");
        int seq = 1;
        for(DynamicObject reportDynObj : reportDynObjColl){
            DynamicObject recordEntryDynObj = recordEntryColl.addNew();
            // 序号
            recordEntryDynObj.set("seq", seq++);
            recordEntryDynObj.set("reportnumber", reportDynObj.getString("number"));
            recordEntryDynObj.set("orgname", reportDynObj.getString("orgmergename"));
            recordEntryDynObj.set("periodname", reportDynObj.getString("periodname"));
            recordEntryDynObj.set("templatename", reportDynObj.getString("templatename"));
            recordEntryDynObj.set("orgtreename", reportDynObj.getString("orgtreename"));
            recordEntryDynObj.set("pushsubstatus", "1");

            long reportId = reportDynObj.getLong("id");
            recordEntryDynObj.set("reportid", reportId);
            recordEntryDynObj.set("orgnumber", reportDynObj.getString("orgmergenumber"));
            recordEntryDynObj.set("reportcycle", reportDynObj.getString("periodtype"));
            recordEntryDynObj.set("reportname", reportDynObj.getString("name"));
            // The year code is "FY" followed by the year integer, as in the financial path.
            String yearNumber = "FY" + reportDynObj.getInt("year");

            int period = reportDynObj.getInt("period");
            // Periods below 10 are zero-padded the same way: period 7 gives "M_M07", and period 12
            // gives "M_M12".
            String periodNumber = "M_M" + period;
            if (period < 10) {
                periodNumber = "M_M0" + period;
            }
            recordEntryDynObj.set("yearnumber", yearNumber);
            recordEntryDynObj.set("periodnumber", periodNumber);
            recordEntryDynObj.set("currencyname", reportDynObj.getString("currencyid.name"));
        }

        return recordDynObj;
    }

    /**
     * 校验当前体系
     */
    private String validateModel(long modelId, String modelNumber){
        // Returns an empty string when a bcm_model with this id exists. Otherwise it returns a
        // localized message naming modelNumber, which the caller turns into an operation error.
        String result = "";
        if(!QueryServiceHelper.exists("bcm_model", modelId)){
            result = String.format(ResManager.loadKDString("当前体系编码:%s不存在，请先检查前置条件完成后再推送。", "PushReportConfirmOp_2", "imsc-dmw-platform"), modelNumber);
        }

        return result;
    }

}
