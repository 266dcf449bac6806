/*
 * Wraps one row of a repair-log form as a DynamicObject. The constructor creates the row with a
 * generated id and a code-rule number, and, when a request context exists, it also sets the trace
 * id, the user and the start time. Callers then fill fields through setValue, setStatus and
 * setlogDetail. They call saveLog last, which stamps the end time and the elapsed time and saves
 * the row without joining the caller's transaction.
 */
package kd.imsc.dmw.engine.eas.core.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.utils.DateUtils;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 修复动作的执行log
 */
public class RepairLog {
    /**
     * log表单实体
     */
    private DynamicObject repairLogObj;

    public RepairLog(String repairlogFormId) {
         DynamicObject repairLog = BusinessDataServiceHelper.newDynamicObject(repairlogFormId);
         // The id is generated from the type's alias and set before the code-rule number is
         // requested for the same object.
         repairLog.set("id", DB.genLongId(repairLog.getDynamicObjectType().getAlias()));
         String number = CodeRuleServiceHelper.getNumber(repairlogFormId, repairLog, null);
         repairLog.set("number", number);
         final RequestContext requestContext = RequestContext.get();
         // Outside a request the trace id, users and starttime stay unset, and saveLog still reads
         // starttime.
         if (requestContext != null) {
             repairLog.set("traceid", requestContext.getTraceId());
             repairLog.set("operator", requestContext.getCurrUserId());
             repairLog.set("creator", requestContext.getCurrUserId());
             repairLog.set("starttime", new Date());
         }
         this.repairLogObj = repairLog;
    }

    /**
     * 设置log表字段值
     */
    public void setValue(String key, Object value) {
        this.repairLogObj.set(key, value);
    }


    /**
     * 设置状态
     */
    public void setStatus(String status) {
        this.repairLogObj.set("repairstatus", status);
    }

    /**
     * 设置详情
     */
    public void setlogDetail(String detail) {
        String msg = detail == null ? "" : detail;
        // The short field keeps the detail cut to 50 by StringUtil.subDataDeal, and repairlog_tag
        // keeps the full text. A null detail is stored as "".
        this.repairLogObj.set("repairlog", StringUtil.subDataDeal(msg, 50));
        this.repairLogObj.set("repairlog_tag", msg);
    }

    /**
     * 获取log表字段值
     */
    public Object getValue(String key) {
        return this.repairLogObj.get(key);
    }

    /**
     * 保存log并设置时间不会开启新的事务
     */
    public void saveLog() {
        final Date date = new Date();
        this.repairLogObj.set("endtime", date);
        // The elapsed value from DateUtils.dataReduce is stored as text with an "ms" suffix, for
        // example 1500 becomes "1500ms".
        final long result = DateUtils.dataReduce(date, this.repairLogObj.getDate("starttime"));
        this.repairLogObj.set("timeconsum", result + "ms");
        // TX.notSupported runs the save outside any surrounding transaction. The handle closes at
        // the end of the block.
        try (TXHandle tx = TX.notSupported()) {
            SaveServiceHelper.save(new DynamicObject[] {this.repairLogObj});
        }
    }

}
