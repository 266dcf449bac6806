/*
 * Runs the repair step for a check item under a business lock. It loads the check item's repair
 * entries and fills the context's repair log from them and from the request. Each entry then goes
 * to a microservice or local-plugin repair executor. After all entries run, the log's status, text
 * and id go to the parent progress as custom data and the log is saved. On an exception the log is
 * marked "B", saved and reported the same way.
 */
package kd.imsc.dmw.engine.eas.action.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.repair.IRepairExec;
import kd.imsc.dmw.engine.eas.action.impl.repair.RepairExecMicroImpl;
import kd.imsc.dmw.engine.eas.action.impl.repair.RepairExecPluginImpl;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.RepairLog;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.param.RepairRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.helper.lock.BizLocker;
import kd.imsc.dmw.utils.StringUtil;

/**
 * 数据修复ACTION
 */
public class MigrateRepairAction extends AbstractMigrateAction {
    private RepairRequestParam requestParam;
    private String checkitemFormId;

    public MigrateRepairAction(MigrateContext executeContext, RepairRequestParam requestParam,
        ActionProgress progress) {
        super.setExecuteContext(executeContext);
        super.setProgress(progress);
        this.requestParam = requestParam;
        // Read once here from the context; getRepairConfMap queries this form for the repair
        // entries.
        this.checkitemFormId = executeContext.getCheckitemFormId();
    }

    public void doExec() {
        // The lock is keyed on the repair id and the check-item form id, and try-with-resources
        // closes it whether doRepair returns or throws.
        try (BizLocker bizLocker =
            BizLocker.create().doLock(this.requestParam.getMigrateCheckRepair(),
                getExecuteContext().getCheckitemFormId())) {
            doRepair();
        }
    }

    private void doRepair() {
        // Declared outside the try so the catch block can still mark it failed; it is still null
        // if the query in getRepairConfMap throws, and then nothing is saved or reported.
        RepairLog repairLog = null;
        try {
            // 查询检查项基础资料
            DynamicObjectCollection checkConfMap = getRepairConfMap();
            repairLog = getExecuteContext().getRepairLog();
            // The query gives one row per matching repair entry, and every row runs in order with
            // the same log, so an exception in one row skips the rows after it.
            for (DynamicObject repair : checkConfMap) {
                // 根据方案来判断是修复服务还是插件local：本地插件 micro微服务
                String repairMethod = repair.getString("entryentity.repairmethod");
                // Only method "A" goes to the microservice executor; every other value, null
                // included, takes the local-plugin path with the plugin named in repairplugin.
                if ("A".equals(repairMethod)) {
                    IRepairExec repairExec =
                        new RepairExecMicroImpl(this.requestParam.getMigrateDataLink(), repair, repairLog);
                    repairExec.doRepair();
                } else {
                    RepairPluginParam param = new RepairPluginParam();
                    param.setDbLinkId(this.requestParam.getMigrateDataLink());
                    param.setProjectId(super.getExecuteContext().getProjectId());
                    param.setRepairId(this.requestParam.getMigrateCheckRepair());
                    param.setCheckItemLog(this.requestParam.getCheckItemLog());
                    param.setProjectFormId(super.getExecuteContext().getProjectFormId());
                    IRepairExec repairExec =
                        new RepairExecPluginImpl(repair.getString("entryentity.repairplugin"), param, repairLog);
                    repairExec.doRepair();
                }
            }
            // 给前端返回需要的结果
            addResponseParam();
            // The log is saved only after the response data is sent. If sending fails, the catch
            // block saves the same log with status "B" and sends it.
            repairLog.saveLog();
        } catch (Exception e) {
            String errMsg = ResManager.loadKDString("修复数据出错：", "MigrateRepairAction_0", "imsc-dmw-platform");
            log.error(errMsg, e);
            // 处理日志
            if (repairLog != null) {
                repairLog.setStatus("B");// 失败
                repairLog.setlogDetail(errMsg + e.getMessage());
                repairLog.saveLog();
                addResponseParam();
            }
        }
    }

    private void addResponseParam() {
        // The values are read from the context's repair log, which doRepair has filled and, on
        // failure, already marked "B" before calling this.
        Map<String, Object> repairResponseData = new HashMap<>(8);
        // 存储修复完的日志结果
        repairResponseData.put("repairstatus", getExecuteContext().getRepairLog().getValue("repairstatus"));
        repairResponseData.put("repairlog", getExecuteContext().getRepairLog().getValue("repairlog_tag"));
        repairResponseData.put("repairlogid", getExecuteContext().getRepairLog().getValue("id"));

        // The map goes to the parent of this action's progress, not to the action's own progress.
        getProgress().getParentProgress().feedbackCustData(repairResponseData);

    }

    private DynamicObjectCollection getRepairConfMap() {
        // Matches repair entries whose id is the request's repair id; the flattened rows are per
        // entry, each carrying its parent check item id.
        QFilter qFilter = new QFilter("entryentity.id", "in", this.requestParam.getMigrateCheckRepair());

        DynamicObjectCollection query;
        query = QueryServiceHelper.query(checkitemFormId,
            "id,entryentity.id,entryentity.repairmethod,entryentity.checkrepairtype,entryentity.repairplugin,entryentity.repairillust,entryentity.repairmicro",
            qFilter.toArray());

        // Every row writes into the same repair log, so with several rows the values of the last
        // row are the ones kept. checkdetail gets the text passed through StringUtil.subDataDeal
        // with limit 50, and checkdetail_tag keeps the full text.
        for (DynamicObject check : query) {
            RepairLog repairLog = getExecuteContext().getRepairLog();
            // 配置好的检查项（配置好的修复项目）
            repairLog.setValue("checkitem", check.get("id"));
            // 修复手段
            repairLog.setValue("repairtype", check.get("entryentity.checkrepairtype"));
            // 修复手段描述
            repairLog.setValue("repairillust", check.get("entryentity.repairillust"));
            // 本地插件
            repairLog.setValue("repairplugin", check.get("entryentity.repairplugin"));
            // 修复项目
            repairLog.setValue("migrateproject", getExecuteContext().getProjectId());

            repairLog.setValue("checkstatus", requestParam.getCheckStatus());
            String checkDetail = requestParam.getCheckDetail();
            repairLog.setValue("checkdetail", StringUtil.subDataDeal(checkDetail, 50));
            repairLog.setValue("checkdetail_tag", checkDetail);
        }
        return query;
    }
}
