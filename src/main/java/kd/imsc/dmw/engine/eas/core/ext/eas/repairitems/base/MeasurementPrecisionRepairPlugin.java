/*
 * Applies the unit precisions collected by a check step to the target's cm, g, kg, m, mm and t
 * measurement units. The check log's param map holds one precision value per unit number. If
 * isSupportRepair is "no", the method fails at once. Otherwise the units are loaded, each unit
 * with a value gets its precision set, and the whole array is saved in one operation. The result
 * is reported as status "A" or "B" with success and fail counts.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.repairitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.CommonUtils;

public class MeasurementPrecisionRepairPlugin implements ICheckRepairPlugin {
    private static final Log logger = LogFactory.getLog(MeasurementPrecisionRepairPlugin.class);
    private static final String PRECISION = "precision";


    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();

        CheckItemLog checkItemLog = param.getCheckItemLog();
        Map<String, Object> paramMap = checkItemLog.getParamMap();

        String isSupport = (String) paramMap.get("isSupportRepair");
        String errMsg = "";
        // The constant is on the left of equals, so a missing isSupportRepair key (null) does not
        // block the repair.
        if ("no".equals(isSupport)) {
            errMsg = ResManager.loadKDString("暂不支持一键修复，请先创建计量单位", "MeasurementPrecisionRepairPlugin_0", "imsc-dmw-platform", new Object[0]);
            repairResponse.setDetail(errMsg);
            repairResponse.setFailCount(1l);
            repairResponse.setStauts("B");
            return repairResponse;
        }

        QFilter filter = new QFilter("number", "in", new String[]{"cm", "g", "kg", "m", "mm", "t"});
        DynamicObject[] currencyArray = BusinessDataServiceHelper.load("bd_measureunits", "id,number,name,precision", filter.toArray());
        int sum = 0;

        for (DynamicObject currency : currencyArray) {
            String num = currency.getString("number");
            // Unlike the currency repair, the value here is the precision itself, not a nested
            // map.
            Object precision = paramMap.get(num);

            // Units with no value keep their precision but are still saved. sum counts only the
            // units that were changed.
            if (!CommonUtils.isNull(precision)) {
                currency.set(PRECISION, precision);
                sum += 1;
            }

        }

        try {
            // The save covers every loaded unit in one call, so one failure result covers the
            // whole batch.
            OperationResult result = SaveServiceHelper.saveOperate("bd_measureunits", currencyArray);
            if (result.isSuccess()) {
                repairResponse.setSuccessCount(Long.valueOf(sum));
                repairResponse.setStauts("A");
            } else {
                List<IOperateInfo> errInfoList = result.getAllErrorOrValidateInfo();
                logger.error(errInfoList.toString());
                repairResponse.setStauts("B");
                repairResponse.setDetail(errInfoList.toString());
                // The success count is sum minus the number of error entries. For example, with
                // four changed units and one error, success is 3 and fail is 1.
                repairResponse.setSuccessCount((long) (sum - errInfoList.size()));
                repairResponse.setFailCount((long) errInfoList.size());
            }
        } catch (Exception e) {
            // On an exception the counts are left unset.
            logger.error(e);
            repairResponse.setStauts("B");
            repairResponse.setDetail(e.getMessage());
        }


        return repairResponse;
    }
}
