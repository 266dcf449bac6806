/*
 * Applies the currency precisions collected by a check step to the target's CNY, USD and HKD
 * currency records. The check log's param map supplies a nested map per currency number, with
 * "price" and "amt" entries. If isSupportRepair is "no", the method fails at once without loading
 * anything. Otherwise all three currencies are loaded, the precisions found are applied, and every
 * loaded record is saved in one operation. The outcome is reported as "A" or "B" with counts.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.repairitems.base;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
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

public class CurrencyPrecisionRepairPlugin implements ICheckRepairPlugin {
    private static final Log logger = LogFactory.getLog(CurrencyPrecisionRepairPlugin.class);
    private static final String PRICE_PRECISION = "priceprecision";


    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();

        CheckItemLog checkItemLog = param.getCheckItemLog();
        Map<String, Object> paramMap = checkItemLog.getParamMap();

        String isSupport = (String) paramMap.get("isSupportRepair");
        String errMsg = "";
        // The constant is on the left of equals, so a missing isSupportRepair key (null) falls
        // through to the repair.
        if ("no".equals(isSupport)) {
            errMsg = ResManager.loadKDString("暂不支持一键修复，请先创建币种", "CurrencyPrecisionRepairPlugin_0", "imsc-dmw-platform", new Object[0]);
            repairResponse.setDetail(errMsg);
            repairResponse.setFailCount(1l);
            repairResponse.setStauts("B");
            return repairResponse;
        }

        QFilter filter = new QFilter("number", "in", new String[]{"CNY", "USD", "HKD"});
        DynamicObject[] currencyArray = BusinessDataServiceHelper.load("bd_currency", "id,number,name,priceprecision", filter.toArray());
        int sum = 0;

        for (DynamicObject currency : currencyArray) {
            String num = currency.getString("number");
            // This unchecked cast assumes the check side stored a Map with Integer values under
            // each currency number.
            Map<String, Integer> precisionMap = (Map<String, Integer>) paramMap.get(num);

            // sum counts currencies that have a map entry, even when neither "price" nor "amt" is
            // present in it.
            if (!CommonUtils.isNull(precisionMap)) {

                if (precisionMap.get("price") != null) {
                    currency.set(PRICE_PRECISION, precisionMap.get("price"));
                }
                if (precisionMap.get("amt") != null) {
                    currency.set("amtprecision", precisionMap.get("amt"));
                }
                sum += 1;
            }
        }

        try {
            // The whole loaded array is saved, including currencies that had no entry and were
            // left unchanged.
            OperationResult result = SaveServiceHelper.saveOperate("bd_currency", currencyArray, OperateOption.create());
            if (result.isSuccess()) {
                repairResponse.setStauts("A");
                repairResponse.setSuccessCount(Long.valueOf(sum));
            } else {
                List<IOperateInfo> errInfoList = result.getAllErrorOrValidateInfo();
                logger.error(errInfoList.toString());


                repairResponse.setStauts("B");
                repairResponse.setDetail(errInfoList.toString());
                // The success count is sum minus the number of error entries. For example, with
                // sum 3 and one error, success is 2 and fail is 1.
                repairResponse.setSuccessCount((long) (sum - errInfoList.size()));
                repairResponse.setFailCount((long) errInfoList.size());
            }
        } catch (Exception e) {
            // On an exception no counts are set; only the status and detail are filled in.
            logger.error(e);
            repairResponse.setStauts("B");
            repairResponse.setDetail(e.getMessage());
        }


        return repairResponse;
    }
}
