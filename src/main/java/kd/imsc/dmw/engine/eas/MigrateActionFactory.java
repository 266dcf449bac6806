/*
 * Builds a MigrateActionProcessor for one of four background jobs: check item validation, repair,
 * migration execution or report push. Each builder pulls its inputs from an untyped parameter map,
 * creates a MigrateProgress for the task with the value 20, and fills a MigrateContext with the
 * fields that job needs. It then wraps a single action in an ActionProgress of 80 sized by the
 * number of ids to process, and passes the one-element list with the context to
 * MigrateActionProcessor.build. Missing form ids fall back to the EAS variants, and the repair log
 * form id is derived from the project or check item form id through a fixed nc/eas/ecc mapping.
 */
package kd.imsc.dmw.engine.eas;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.imsc.dmw.consts.UserGuideEASConst;
import kd.imsc.dmw.engine.eas.action.AbstractMigrateAction;
import kd.imsc.dmw.engine.eas.action.impl.MigrateCheckItemAction;
import kd.imsc.dmw.engine.eas.action.impl.MigrateExecAction;
import kd.imsc.dmw.engine.eas.action.impl.MigrateRepairAction;
import kd.imsc.dmw.engine.eas.action.impl.ReportPushAction;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemRequestParam;
import kd.imsc.dmw.engine.eas.core.param.MigrateRequestParam;
import kd.imsc.dmw.engine.eas.core.param.RepairRequestParam;
import kd.imsc.dmw.engine.eas.core.param.ReportPushRequestParam;
import kd.imsc.dmw.engine.eas.core.progress.ActionProgress;
import kd.imsc.dmw.engine.eas.core.progress.MigrateProgress;
import kd.imsc.dmw.utils.StringUtil;

public class MigrateActionFactory {
    /**
     * 获取校验处理器
     * 
     * @param paramMap
     * @param taskId
     * @return
     */
    public static MigrateActionProcessor getCheckItemProcessor(Map<String, Object> paramMap, String taskId) {
        // Unchecked cast: the list must hold Longs. A null list fails with NullPointerException
        // when its size is taken for the action progress.
        List<Long> checkItemIds = (List<Long>) paramMap.get(UserGuideEASConst.CHECK_ITEM_IDS);
        // String.valueOf accepts a Long, Integer or String, so 123 and "123" both give 123L. A
        // missing key becomes "null" and throws NumberFormatException.
        Long dbLinkId = Long.valueOf(String.valueOf(paramMap.get("dblinkid")));
        // 构造进度
        MigrateProgress progressController = new MigrateProgress(taskId, 20);

        // 构造参数
        CheckItemRequestParam param = new CheckItemRequestParam(checkItemIds,dbLinkId);

        // 构造上下文对象
        MigrateContext migrateContext = new MigrateContext();
        // The batch is taken from the caller as-is, whereas the repair builder generates its own.
        migrateContext.setBatch((String) paramMap.get("batch"));
        migrateContext.setProjectId(Long.parseLong(String.valueOf(paramMap.get("projectid"))));
        migrateContext.setDbLinkId(dbLinkId);
        migrateContext.setTaskId(taskId);
        migrateContext.setProgressController(progressController);
        // Defaults to the EAS project form whenever StringUtil.isEmpty reports the value empty.
        String projectFormId = (String)paramMap.get("projectFormId");
        if(StringUtil.isEmpty(projectFormId))
            projectFormId = "dmw_migrateproject_eas";
        migrateContext.setProjectFormId(projectFormId);

        String checkitemFormId = (String)paramMap.get("checkitemFormId");
        if(StringUtil.isEmpty(checkitemFormId))
            checkitemFormId = "dmw_migratecheckitem_eas";
        migrateContext.setCheckitemFormId(checkitemFormId);

        // Must run after the default above, so an absent id still yields dmw_migraterepairlog_eas;
        // an id outside the three known forms leaves the repair log form id unset.
        setRepairlogFormId(migrateContext, checkitemFormId);

        // 构造Action
        List<AbstractMigrateAction> actions = new ArrayList<>(4);
        // Only one action is added; the capacity 4 is just an initial size.
        actions.add(
                new MigrateCheckItemAction(migrateContext, param ,
                        new ActionProgress(80, progressController, checkItemIds.size())));

        // 构造Action处理器
        return MigrateActionProcessor.build(actions, migrateContext);
    }

    /**
     * 获取修复处理器
     * 
     * @param params
     * @return
     */
    public static MigrateActionProcessor getRePairProcessor(Map<String, Object> params) {
        Long dbLinkId = Long.valueOf(String.valueOf(params.get("dblinkid")));
        // The size of this list drives the repair progress, so it must not be null.
        List<Long> repairIds = (List<Long>)params.get("repairIds");
        MigrateProgress progressController = new MigrateProgress((String)params.get("taskId"), 20);
        CheckItemLog checkItemLog= JSONObject.parseObject((String) params.get(UserGuideEASConst.CHECK_ITEM_LOG),CheckItemLog.class);
        RepairRequestParam repairParam =
                new RepairRequestParam(repairIds, dbLinkId, (String)params.get("checkresult"), (String)params.get("checkdetail"), checkItemLog);
        
        MigrateContext migrateContext = new MigrateContext();
        // UUID.toString gives 36 characters with four hyphens; removing them leaves a 32-character
        // hex batch id that is new on every call.
        String batch = UUID.randomUUID().toString().replace("-", "");
        migrateContext.setBatch(batch);
        migrateContext.setDbLinkId(dbLinkId);
        String projectId = String.valueOf(params.get("projectid"));
        migrateContext.setProjectId(Long.parseLong(projectId));
        // The task id comes from the same map key as the one given to MigrateProgress above,
        // keeping both consistent.
        migrateContext.setTaskId((String)params.get("taskId"));
        migrateContext.setProgressController(progressController);

        String projectFormId = (String)params.get("projectFormId");
        migrateContext.setProjectFormId(StringUtil.isEmpty(projectFormId) ? "dmw_migrateproject_eas" : projectFormId);
        String checkitemFormId = (String)params.get("checkitemFormId");
        if(StringUtil.isEmpty(checkitemFormId))
            checkitemFormId = "dmw_migratecheckitem_eas";
        migrateContext.setCheckitemFormId(checkitemFormId);

        // Same check-item-to-repair-log mapping as the validation builder, applied after the
        // default so the EAS case is covered.
        setRepairlogFormId(migrateContext, checkitemFormId);

        // 构造Action
        List<AbstractMigrateAction> actions = new ArrayList<>(4);
        actions.add(
                new MigrateRepairAction(migrateContext, repairParam ,new ActionProgress(80, progressController, repairIds.size())));
        
        // 构造Action处理器
        return MigrateActionProcessor.build(actions, migrateContext);
    }

    /**
     * 获取迁移处理器
     * 
     * @param map 迁移参数
     * @return
     */
    public static MigrateActionProcessor getMigrateProcessor(Map<String, Object> map, String taskId) {
        Long dbLinkId = Long.valueOf(String.valueOf(map.get("dblinkid")));
        List<Long> migrateEntryIds = (List<Long>)map.get("migrateEntryIds");
        // The previous status map is handed to MigrateRequestParam unchanged.
        Map<Long, Object> migOldStatus = (Map<Long, Object>)map.get("migOldStatus");
        // 构造进度
        MigrateProgress migrateProgress = new MigrateProgress(taskId, 20);
        // 构造上下文对象
        MigrateContext context = new MigrateContext();
        context.setProjectId(Long.parseLong(String.valueOf(map.get("projectid"))));
        context.setProgressController(migrateProgress);
        context.setDbLinkId(dbLinkId);
        context.setTaskId(taskId);
        // These values are cast to String without conversion, so a caller storing another type
        // triggers ClassCastException here.
        context.setCompanyNumber((String)map.get("companyNumber"));
        context.setCompanyNumberArray((String)map.get("companyNumberArray"));
        context.setFromDateNumber((String)map.get("fromBillDate"));
        context.setFromPeriodNumber((String)map.get("fromPeriodNumber"));
        // 根据项目功能id获取功能表单id,设置上下文
        String projectFormId = (String)map.get("projectFormId");
        if(StringUtil.isEmpty(projectFormId))
            projectFormId = "dmw_migrateproject_eas";
        context.setProjectFormId(projectFormId);
        // Here the repair log form comes from the project form rather than the check item form,
        // e.g. dmw_migrateproject_nc gives dmw_migraterepairlog_nc. Any other id leaves it unset,
        // since there is no default branch.
        switch (projectFormId){
            case "dmw_migrateproject_nc":
                context.setRepairlogFormId("dmw_migraterepairlog_nc");
                break;
            case "dmw_migrateproject_eas":
                context.setRepairlogFormId("dmw_migraterepairlog_eas");
                break;
            case "dmw_migrateproject_ecc":
                context.setRepairlogFormId("dmw_migraterepairlog_ecc");
                break;
        }
        // 构造参数
        MigrateRequestParam param = new MigrateRequestParam(migrateEntryIds, dbLinkId, migOldStatus);
        // 构造Action
        List<AbstractMigrateAction> actions = new ArrayList<>(16);
        // Progress units equal the number of migrate entry ids, so a null list fails here.
        actions.add(
                new MigrateExecAction(context ,param,new ActionProgress(80, migrateProgress, migrateEntryIds.size())));
        
        // 构造Action处理器
        return MigrateActionProcessor.build(actions, context);
    }

    /**
     * 获取上报执行过程推送记录
     * @param paramMap
     * @param taskId
     * @return
     */
    public static MigrateActionProcessor getReportPushProcessor(Map<String, Object> paramMap, String taskId) {
        // Parsed into a primitive long; a missing key becomes "null" and throws
        // NumberFormatException.
        long pushRecordId = Long.parseLong(String.valueOf(paramMap.get("pushRecordId")));
        List<Long> pushRecordEntryIdList = (List<Long>) paramMap.get("pushRecordEntryIdList");
        // 构造上下文对象
        MigrateContext migrateContext = new MigrateContext();
        // Report push sets no project, database link or form ids, only batch, task and progress.
        migrateContext.setBatch((String) paramMap.get("batch"));
        migrateContext.setTaskId(taskId);
        // 构造进度
        MigrateProgress progressController = new MigrateProgress(taskId, 20);
        migrateContext.setProgressController(progressController);

        // 构造参数
        ReportPushRequestParam param =
            new ReportPushRequestParam(pushRecordId,pushRecordEntryIdList);
        // 构造Action
        List<AbstractMigrateAction> actions = new ArrayList<>(1);
        // The ActionProgress total is the number of push record entries, so the list must be
        // non-null.
        actions.add(
            new ReportPushAction(migrateContext, param ,
                    new ActionProgress(80, progressController, pushRecordEntryIdList.size())));
        
        // 构造Action处理器
        return MigrateActionProcessor.build(actions, migrateContext);
    }

    /**
     * Maps the nc, eas and ecc check item forms to their repair log forms and leaves the context
     * untouched for any other value. A null string in a switch throws NullPointerException, so
     * both callers substitute the EAS default for empty ids first.
     */
    private static void setRepairlogFormId(MigrateContext migrateContext, String checkitemFormId) {
        switch (checkitemFormId){
            case "dmw_migratecheckitem_nc":
                migrateContext.setRepairlogFormId("dmw_migraterepairlog_nc");
                break;
            case "dmw_migratecheckitem_eas":
                migrateContext.setRepairlogFormId("dmw_migraterepairlog_eas");
                break;
            case "dmw_migratecheckitem_ecc":
                migrateContext.setRepairlogFormId("dmw_migraterepairlog_ecc");
                break;
        }
    }
}
