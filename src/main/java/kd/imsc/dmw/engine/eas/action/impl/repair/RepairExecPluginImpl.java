/*
 * Runs a data repair through a plugin class named at construction and records the outcome in two
 * places: the RepairLog and the project's check tree entries. doRepair creates the plugin via
 * PluginInstanceUtil, calls doExecute with the RepairPluginParam, and copies counts, status and
 * detail to the log. setUserGuideRepairStatus then loads the project, stamps that status onto
 * entries whose repairids is in the param's repair id list, and saves the project.
 */
package kd.imsc.dmw.engine.eas.action.impl.repair;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.RepairLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.PluginInstanceUtil;

public class RepairExecPluginImpl implements IRepairExec {
    private static final Log logger = LogFactory.getLog(RepairExecPluginImpl.class);

    private String pluginName;

    private RepairPluginParam param;

    private RepairLog repairLog;

    public RepairExecPluginImpl(String pluginName, RepairPluginParam param,RepairLog log){
        this.pluginName = pluginName;
        this.param = param;
        this.repairLog = log;
    }


    @Override
    public RepairResponse doRepair() {
        try{
            ICheckRepairPlugin repairPlugin = (ICheckRepairPlugin)PluginInstanceUtil.newStrategy(pluginName);
            RepairResponse repairResponse = repairPlugin.doExecute(param);
            // A null response leaves both the log and the project entries untouched.
            if(repairResponse != null){
                logger.info("插件修复返回结果为:" + JSONObject.toJSONString(repairResponse));
                repairLog.setValue("successcount",repairResponse.getSuccessCount());
                repairLog.setValue("failcount",repairResponse.getFailCount());
                repairLog.setValue("repairstatus",repairResponse.getStauts());
                repairLog.setlogDetail(repairResponse.getDetail());
                setUserGuideRepairStatus(repairResponse.getStauts());
            }
        }catch (Exception e){
            //数据修复异常，表明修复插件或服务可能出错了
            repairLog.setValue("repairstatus","B");
            repairLog.setlogDetail(e.getMessage());
            // Exceptions from plugin creation or execution also mark the matching check entries
            // "B", so they agree with the log.
            setUserGuideRepairStatus("B");
        }

        return null;
    }


    /**
     * 更新CheckEntryEntity里的repairStatus
     */
    private void setUserGuideRepairStatus(String repairStatus){
        try{
            // Loads the full project so the changed check entries can be saved back. Each entry's
            // single repairids value is tested against the param's list, and entries that don't
            // match keep their status.
            DynamicObject migrateProject = BusinessDataServiceHelper.loadSingle(param.getProjectId(), param.getProjectFormId());
            DynamicObjectCollection checkEntryEntity = migrateProject.getDynamicObjectCollection("checktreeentryentity");
            List<Long> repairIds = param.getRepairId();
            for(DynamicObject checkEntry : checkEntryEntity){
                Long repairId = checkEntry.getLong("repairids");
                if(repairIds.contains(repairId)){
                    checkEntry.set("repairstatus",repairStatus);
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{migrateProject});

        }catch (Exception e){
            // Load or save failures are only logged, so this step cannot change a result already
            // written to the RepairLog.
            logger.error(e.getMessage());
        }
    }
}
