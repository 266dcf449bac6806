/*
 * Runs one configured check item as a Callable and records the outcome against the migration
 * project. call checks the shared context's terminate flag and marks the item "B" in the project's
 * check and check-parameter tables. It then picks a microservice, local-plugin or service-flow
 * executor by the item's callmethod. The resulting CheckItemLog, or a failure log built from an
 * exception, is written back. With project id 0 it goes as JSON to the progress controller;
 * otherwise success sets status "D" and failure sets "C" with the detail and JSON.
 */
package kd.imsc.dmw.engine.eas.action.impl.checkitem;

import com.alibaba.fastjson.JSON;

import java.sql.Types;
import java.util.concurrent.Callable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imsc.dmw.engine.eas.action.impl.checkitem.exec.CheckItemExecMicroImpl;
import kd.imsc.dmw.engine.eas.action.impl.checkitem.exec.CheckItemExecPluginImpl;
import kd.imsc.dmw.engine.eas.action.impl.checkitem.exec.CheckItemExecServiceFlowImpl;
import kd.imsc.dmw.engine.eas.action.impl.checkitem.exec.ICheckItemExec;
import kd.imsc.dmw.engine.eas.core.config.MigrateCheckItemConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.param.CheckItemPluginParam;
import kd.imsc.dmw.engine.eas.core.param.CheckItemServiceFlowParam;
import kd.imsc.dmw.entity.CheckTaskParam;
import kd.imsc.dmw.errorcode.DmwBizException;
import kd.imsc.dmw.helper.tpl.MigrateUserGuideProjectHelper;
import kd.imsc.dmw.utils.StringUtil;

public class MigrateCheckItemTask implements Callable<CheckItemLog> {
    private static final Log logger = LogFactory.getLog(MigrateCheckItemTask.class);
    private MigrateCheckItemConfig checkItemConfig;// 检查项配置对象
    private MigrateContext context;// 当前迁移项目上下文信息

    public MigrateCheckItemTask(MigrateCheckItemConfig checkItemConfig,
        MigrateContext context) {
        this.checkItemConfig = checkItemConfig;
        this.context = context;
    }

    @Override
    public CheckItemLog call() {
        CheckItemLog checkItemLog;
        try {
            // 是否被终止
            if (context.isTerminate()) {
                String msg = ResManager.loadKDString("已终止", "IscFlowCaller_0", "imsc-dmw-platform");
                // 被中止了
                checkItemLog = new CheckItemLog(false, msg);
            } else {
                // Status "B" with an empty detail is written before execution starts; with project
                // id 0 nothing is written.
                updateCheckItemStatus("B", StringUtils.getEmpty());
                checkItemLog = doExcute();
            }
        } catch (Exception e) {
            logger.error("执行检查项错误,", e);
            // An exception without a message falls back to its class name, so the log message from
            // this path is not null.
            String msg = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
            checkItemLog = new CheckItemLog(false, msg);
        }
        // Runs for terminated, executed and failed items alike; a DmwBizException thrown inside it
        // is not caught here and propagates out of call.
        updateProjectData(checkItemLog);
        return checkItemLog;
    }

    private CheckItemLog doExcute() {
        // Returned unchanged, as a failure with empty text, when the context was terminated after
        // call's check or when callmethod is not "A", "B" or "C".
        CheckItemLog checkItemLog = new CheckItemLog(false, StringUtils.getEmpty());
        // 当前项目是否终止
        if (!context.isTerminate()) {
            // 获取运行方式
            String callMethod = checkItemConfig.getObj().getString("callmethod");
            // Method "B" uses the microservice executor with batch, data link, project and task
            // ids taken from the context.
            if ("B".equals(callMethod)) {
                // 新建检查参数
                CheckTaskParam checkTaskParam = new CheckTaskParam();
                checkTaskParam.setBatch(context.getBatch());
                checkTaskParam.setDbLinkId(context.getDbLinkId());
                checkTaskParam.setProjectId(context.getProjectId());
                checkTaskParam.setTaskId(context.getTaskId());
                ICheckItemExec exec = new CheckItemExecMicroImpl(this.checkItemConfig, checkTaskParam);
                checkItemLog = exec.doCheck();
            } else if ("A".equals(callMethod)) {
                CheckItemPluginParam param = new CheckItemPluginParam();
                param.setDbLinkId(context.getDbLinkId());
                param.setVarParams(checkItemConfig.getVarMap());
                // The plugin executor gets the plugin name from the config and only the data link
                // and the config's variable map as parameters.
                ICheckItemExec exec = new CheckItemExecPluginImpl(checkItemConfig.getPlugin(), param);
                checkItemLog = exec.doCheck();
            } else if ("C".equals(callMethod)) {
                CheckItemServiceFlowParam serviceFlowParam = new CheckItemServiceFlowParam();
                // The data link is passed only for a project id above 0; with id 0 or less the
                // service flow runs without it.
                if (context.getProjectId() > 0) {
                    serviceFlowParam.setDbLinkId(context.getDbLinkId());
                }
                serviceFlowParam.setVarParams(checkItemConfig.getVarMap());
                serviceFlowParam.setServiceFlowId(checkItemConfig.getServiceFlowId());
                serviceFlowParam.setTaskId(context.getTaskId());
                serviceFlowParam.setCheckitemFormId(context.getCheckitemFormId());
                serviceFlowParam.setProjectFormId(context.getProjectFormId());
                ICheckItemExec exec = new CheckItemExecServiceFlowImpl(serviceFlowParam);
                checkItemLog = exec.doCheck();
            }
        }
        return checkItemLog;
    }

    private void updateProjectData(CheckItemLog checkItemLog) {
        try {
            // 修改迁移项目中的检查项执行记录状态
            String checkResultResponse = JSON.toJSONString(checkItemLog);
            if (context.getProjectId() == 0) {
                context.getProgressController().feedbackCustData("checkResultResponse", checkResultResponse);
            } else {
                String projectCheckTableName =
                    MigrateUserGuideProjectHelper.getMigCheckTableNameByProjectFormId(context.getProjectFormId());
                String projectCheckParamTableName =
                    MigrateUserGuideProjectHelper.getMigCheckParamTableNameByProjectFormId(context.getProjectFormId());
                // 判断执行结果
                if (checkItemLog.isSuccess()) {
                    // 成功（检查项校验不通过也属于成功）
                    updateCheckItemStatus("D", StringUtils.getEmpty());
                } else {
                    // 失败
                    String sql = "update " + projectCheckTableName + " set fcheckstatus = ?,"
                        + "fcheckdetail = ?, fcheckdetail_tag = ?, fcheckresultresponse_tag = ?"
                        + " where fid = ? and fcheckitem = ?";
                    // A single space replaces an empty short detail, while fcheckdetail_tag gets
                    // the full validate text.
                    String subValidate =
                        StringUtil.isEmpty(checkItemLog.getSubValidateInfo()) ? " " : checkItemLog.getSubValidateInfo();
                    DB.execute(DBRoute.of("imsc"), sql,
                        new Object[] {new SqlParameter(":fcheckstatus", Types.VARCHAR, "C"),
                            new SqlParameter(":fcheckdetail", Types.VARCHAR, subValidate),
                            new SqlParameter(":fcheckdetail_tag", Types.VARCHAR, checkItemLog.getValidateInfo()),
                            new SqlParameter(":fcheckresultresponse_tag", Types.VARCHAR, checkResultResponse),
                            new SqlParameter(":fid", Types.BIGINT, context.getProjectId()),
                            new SqlParameter(":fcheckitem", Types.BIGINT, checkItemConfig.getObjId())});
                    // The check-parameter rows of this item in this project are set to "C" as
                    // well, matching the item row.
                    String sqlParam = "update " + projectCheckParamTableName + " set"
                        + " fcheckstatusvar = ?"
                        + " where fid = ? and fcheckitemvar = ?";
                    DB.execute(DBRoute.of("imsc"), sqlParam,
                        new Object[] {new SqlParameter(":fcheckstatusvar", Types.VARCHAR, "C"),
                            new SqlParameter(":fid", Types.BIGINT, context.getProjectId()),
                            new SqlParameter(":fcheckitemvar", Types.BIGINT, checkItemConfig.getObjId())});
                }
            }
        } catch (Exception e) {
            String errMsg = ResManager.loadKDString("执行检查项脚本更新异常：", "MigrateCheckItemTask_0", "imsc-dmw-platform");
            logger.error(errMsg, e);
            updateCheckItemStatus("C", errMsg + e.getMessage());
            throw new DmwBizException(errMsg, e);
        }
    }

    private void updateCheckItemStatus(String status, String msg) {
        // With project id 0 nothing is written; in that case results reach the caller only through
        // the progress controller in updateProjectData.
        if (context.getProjectId() == 0) {
            return;
        }
        String projectCheckTableName =
            MigrateUserGuideProjectHelper.getMigCheckTableNameByProjectFormId(context.getProjectFormId());
        String projectCheckParamTableName =
            MigrateUserGuideProjectHelper.getMigCheckParamTableNameByProjectFormId(context.getProjectFormId());
        // fcheckdetail gets msg passed through StringUtil.subDataDeal with limit 255, while
        // fcheckdetail_tag keeps the full msg.
        String errorMsg = StringUtil.subDataDeal(msg, 255);
        String sql = "update " + projectCheckTableName + " set fcheckstatus = ?,"
            + "fcheckdetail = ?,fcheckdetail_tag = ? where fid = ? and fcheckitem = ?";
        DB.execute(DBRoute.of("imsc"), sql,
            new Object[] {new SqlParameter(":fcheckstatus", Types.VARCHAR, status),
                new SqlParameter(":fcheckdetail", Types.VARCHAR, errorMsg),
                new SqlParameter(":fcheckdetail_tag", Types.VARCHAR, msg),
                new SqlParameter(":fid", Types.BIGINT, context.getProjectId()),
                new SqlParameter(":fcheckitem", Types.BIGINT, checkItemConfig.getObjId())});
        // The same status is copied to every check-parameter row whose fcheckitemvar is this
        // item's id within this project.
        String sqlParam = "update " + projectCheckParamTableName + " set"
            + " fcheckstatusvar = ?"
            + " where fid = ? and fcheckitemvar = ?";
        DB.execute(DBRoute.of("imsc"), sqlParam,
            new Object[] {new SqlParameter(":fcheckstatusvar", Types.VARCHAR, status),
                new SqlParameter(":fid", Types.BIGINT, context.getProjectId()),
                new SqlParameter(":fcheckitemvar", Types.BIGINT, checkItemConfig.getObjId())});
    }

}
