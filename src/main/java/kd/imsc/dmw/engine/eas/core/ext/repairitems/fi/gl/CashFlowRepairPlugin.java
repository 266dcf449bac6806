/*
 * Turns on the downgrade parameter of one fixed launch scheme in isc_data_copy_trigger. doExecute
 * loads that trigger by a fixed id together with its parameter entries. It sets params_value to
 * "1" on each entry named downgrade and saves through the save operation. It returns status "B"
 * with fail count 1 when the trigger is gone, when it has no downgrade entry, or when the save
 * fails. Otherwise it returns "A" with success count 1.
 */
package kd.imsc.dmw.engine.eas.core.ext.repairitems.fi.gl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.CommonUtils;

/**
 *
 * 开启现金流量项目初始化启动方案的降级参数
 * 
 */
public class CashFlowRepairPlugin implements ICheckRepairPlugin {

    private static final String TABLE_NAME = "isc_data_copy_trigger";

    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();
        // The trigger is found only by this fixed id; a scheme stored under any other id is left
        // unchanged.
        long iscTriggerId = 2073934564962656256L;
        String iscParam = "downgrade";
        QFilter qFilter = new QFilter("id", "=", iscTriggerId);
        // Loads only the listed fields, including the parameter entries' name and value, which are
        // the fields the loop below reads and changes.
        DynamicObject[] iscTriggers = BusinessDataServiceHelper.load(TABLE_NAME, "id,number,trigger_type,events,params_entryentity,params_entryentity.params_value," +
                "params_entryentity.params_name", qFilter.toArray());
        if (iscTriggers.length == 0) {
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            repairResponse.setDetail(
                    ResManager.loadKDString("启动方案“预置_现金流量项目初始化（EAS-星瀚）”可能已被删除。", "CashFlowRepairPlugin_0", "imsc-dmw-platform", new Object[0]));
            return repairResponse;
        }
        boolean haveParam = false;
        
        // Filtering on id gives at most one trigger, so only the first element is used.
        DynamicObjectCollection iscEntries = iscTriggers[0].getDynamicObjectCollection("params_entryentity");
        // Every entry named downgrade is set, so duplicate entries are all switched on and any one
        // of them marks the parameter as found.
        for (DynamicObject entry : iscEntries) {
            if (iscParam.equals(entry.getString("params_name"))) {
                entry.set("params_value", "1");
                haveParam = true;
            }
        }
        if (!haveParam) {
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            repairResponse.setDetail(ResManager.loadKDString("启动方案“预置_现金流量项目初始化（EAS-星瀚）”无“是否降级”参数。", "CashFlowRepairPlugin_1", "imsc-dmw-platform", new Object[0]));
            return repairResponse;
        }
        // The save runs as an operation, so a failure comes back in the result instead of as an
        // exception; CommonUtils.getErrDetail turns it into the detail.
        OperationResult result = SaveServiceHelper.saveOperate("isc_data_copy_trigger", iscTriggers, null);
        if (result.isSuccess()) {
            repairResponse.setStauts("A");
            repairResponse.setSuccessCount(1L);
        } else {
            repairResponse.setStauts("B");
            repairResponse.setFailCount(1L);
            repairResponse.setDetail( CommonUtils.getErrDetail(result) );
        }

        return repairResponse;
    }
}
