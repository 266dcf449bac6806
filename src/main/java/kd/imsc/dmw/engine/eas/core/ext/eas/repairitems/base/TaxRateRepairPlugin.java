/*
 * Creates a bd_taxrate record for each rate that TaxRateCheckPlugin stored under "lack_tax" in the
 * check log's param map. Each record gets the "V"-prefixed number and the VAT-prefixed percent
 * name. It is owned by the current request's org, created by the current user, and valid over a
 * fixed date window. All records are saved in one operation. The outcome is reported as "A" or "B"
 * with success and fail counts.
 */
package kd.imsc.dmw.engine.eas.core.ext.eas.repairitems.base;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.engine.eas.core.model.RepairResponse;
import kd.imsc.dmw.engine.eas.core.param.RepairPluginParam;
import kd.imsc.dmw.engine.eas.core.plugin.ICheckRepairPlugin;
import kd.imsc.dmw.utils.DateUtils;

public class TaxRateRepairPlugin implements ICheckRepairPlugin {
    private static final String TABLE_NAME = "bd_taxrate";
    private static final Log logger = LogFactory.getLog(TaxRateRepairPlugin.class);


    @Override
    public RepairResponse doExecute(RepairPluginParam param) {
        RepairResponse repairResponse = new RepairResponse();
        CheckItemLog checkItemLog = param.getCheckItemLog();
        Map<String, Object> paramMap = checkItemLog.getParamMap();
        // A null param map fails the repair at once, reported as one failure.
        if (paramMap == null) {
            String errMsg = ResManager.loadKDString("检查插件构建的参数为空，请检查检查插件", "TaxRateRepairPlugin_0", "imsc-dmw-platform", new Object[0]);
            repairResponse.setDetail(errMsg);
            repairResponse.setFailCount(1l);
            repairResponse.setStauts("B");
            return repairResponse;
        }

        // The unchecked cast expects the list of scale-10 BigDecimals that the check plugin built.
        List<BigDecimal> lackTax = (List<BigDecimal>) paramMap.get("lack_tax");
        String nameTemp = ResManager.loadKDString("增值税", "TaxRateRepairPlugin_1", "imsc-dmw-platform", new Object[0]);

        long currentUserId = UserServiceHelper.getCurrentUserId();
        long mainOrgId = RequestContext.get().getOrgId();
        // These two fixed timestamps are parsed once and reused for every record. The start date
        // fills activedate, createtime and modifytime; the end date fills expdate.
        String dateStr = "2000-01-01 00:00:00";
        String dateStr1 = "2099-12-31 23:59:59";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Date startDate = DateUtils.parseDate(dateStr, sdf);
        Date endDate = DateUtils.parseDate(dateStr1, sdf);

        DynamicObject[] taxArray = new DynamicObject[lackTax.size()];
        // Ids are generated in one batch, one per missing rate. Each id is used as both id and
        // masterid.
        long[] idArray = DB.genLongIds(TABLE_NAME, lackTax.size());
        for (int i = 0; i < lackTax.size(); i++) {
            // Passing through a String and rounding to scale 10 again gives a consistent value,
            // whatever element type the list actually holds.
            BigDecimal tax = new BigDecimal(String.valueOf(lackTax.get(i))).setScale(10, RoundingMode.HALF_UP);

            DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType(TABLE_NAME));
            // For example, 6.5000000000 gives the number "V6.5" and a name ending in "6.5%", which
            // matches the fix data the check plugin recorded.
            String taxValue = tax.stripTrailingZeros().toPlainString();
            long id = idArray[i];
            dy.set("id", id);
            dy.set("masterid", id);
            dy.set("number", "V" + taxValue);
            dy.set("name", nameTemp + taxValue + "%");
            dy.set("taxationsys_id", 1l);
            dy.set("taxcategoryid_id", 1l);
            dy.set("taxratetype_id", 1434013999825010688l);
            dy.set("valuetype", "1");
            dy.set("taxrate", tax);
            dy.set("ctrlstrategy", "5");
            // Every organisation field is set to the org of the current request.
            dy.set("createorg", mainOrgId);
            dy.set("createorg_id", mainOrgId);
            dy.set("org_id", mainOrgId);
            dy.set("useorg_id", mainOrgId);
            dy.set("srccreateorg_id", mainOrgId);
            dy.set("issystem", "0");
            dy.set("enable", "1");
            dy.set("status", "C");

            dy.set("activedate", startDate);
            dy.set("expdate", endDate);
            dy.set("createtime", startDate);
            dy.set("modifytime", startDate);
            dy.set("creator", currentUserId);

            taxArray[i] = dy;
        }

        try {
            OperationResult result = SaveServiceHelper.saveOperate(TABLE_NAME, taxArray);
            if (result.isSuccess()) {
                // On success, every created record counts as a success.
                repairResponse.setSuccessCount(Long.valueOf(taxArray.length));
                repairResponse.setStauts("A");
            } else {
                List<IOperateInfo> errInfoList = result.getAllErrorOrValidateInfo();
                logger.error(errInfoList.toString());
                repairResponse.setStauts("B");
                repairResponse.setDetail(errInfoList.toString());
                // The success count is the number of records minus the number of error entries.
                // For example, with three records and one error, success is 2 and fail is 1.
                repairResponse.setSuccessCount((long) (taxArray.length - errInfoList.size()));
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
